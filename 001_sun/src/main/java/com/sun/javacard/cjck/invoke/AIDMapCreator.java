/*
 * Builds an index from AID strings to the relative paths of the .cfg files that declare them, then
 * prints it sorted. main handles each argument: directories are walked through processDir, and
 * other paths go straight to process. Each .cfg file is read by its own ConfigFileReader, and
 * every package AID and applet AID it yields is added to one shared TreeMap. The reader's
 * diagnostic output goes to a writer that discards every byte, so only read errors and the final
 * key=list lines reach standard output.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.tck.tools.file.FileToStringIterator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AIDMapCreator {
    /**
     * Creates the list for a key on first use. A path already listed under that key is skipped, so
     * one file naming the same AID twice still gives a single entry.
     */
    private static void add(Map<String,List<String>> map, String key, String value) {
        List<String> list = map.get(key);

        if (list == null) {
            list = new ArrayList<String>();
            map.put(key,list);
        }

        if (!list.contains(value)) {
            list.add(value);
        }
    }

    public static void processDir(PrintWriter out, Map<String,List<String>> map, File dir) {
        // The absolute base path with a trailing separator is joined to each relative path to open
        // the file, but only the relative path is recorded in the map.
        String basePath = dir.getAbsolutePath()  + File.separatorChar;

        for (String relPath : FileToStringIterator.traverseFiles(dir)) {
            process(out,map,new File(basePath + relPath), relPath);
        }
    }

    public static void process(PrintWriter out, Map<String,List<String>> map, File file, String relPath) {
        if (!relPath.endsWith(".cfg")) { // only interested in config files
            return;
        }

        // A new reader per file, so the packages enumerated below come from this reader only.
        ConfigFileReader reader = new ConfigFileReader(out, out);

        try {
            reader.read(file.getAbsolutePath());
            Enumeration e = reader.getPackages();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();

                AppletID aid = reader.getPackageAID(name);
                
                // String.valueOf turns a null AID into the key "null" rather than throwing.
                add(map,String.valueOf(aid),relPath);

                for (AppletProperties appl : reader.getApplets(name)) {
                    add(map,String.valueOf(appl.getAID()),relPath);
                }
             }
        } catch (IOException ex) {
            // Entries already added from this file before the failure stay in the map, and
            // processing continues with the next file.
            System.out.println("ERROR processing:" + relPath);
        }
    }

    public static void main(String[] args) {
        // When no arguments are given, a single built-in directory is processed.
        args =  (args.length==0) ? new String[] {
                "/home/tester/shared/JC-BVT_10/tests/api/java_io"
        } : args;

        TreeMap<String,List<String>> map = new TreeMap<String,List<String>>();

        // Sink that drops every byte, silencing the reader's own messages.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                    // noop
            }
        }));

        try {
            for (String arg : args) {
                File current = new File(arg);
                if (current.isDirectory()) {
                    processDir(out, map, current);
                } else {
                    process(out, map, current, arg);
                }
            }
        } finally {
            out.flush();
        }

        // TreeMap iteration prints AIDs in string order, and each list keeps the order in which
        // files were first seen.
        for (String aid : map.keySet()) {
            System.out.println( aid + "=" + map.get(aid) );
        }
    }
}
