// Stand-in for the kit's mask generator back end (the real one can't be had): the base of the
// output formatters. It reads the configuration file given with -c, "key=value" lines ('#' starts a
// comment line), for getMapEntry.
package com.sun.javacard.jcasm.mask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class OutputFormatter {

    private final Map<String, String> map = new HashMap<String, String>();

    protected OutputFormatter(BufferedReader config) throws IOException {
        if (config == null) return;
        for (String line; (line = config.readLine()) != null;) {
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0) {
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        config.close();
    }

    public String getMapEntry(String key) {
        return map.get(key);
    }

    public abstract void format(RomMask mask);

    public abstract void write(OutputStream os) throws IOException;
}
