// Stand-in for the reference kit's converter program (the real one can't be had), run as
// "java com.sun.javacard.converter.Converter [options] <package> <AID> <major.minor>". It checks
// that the package's class files (and each -applet class) are under -classdir, and writes to
// <-d>/<package path>/javacard/ the files -out names (all three by default): <last>.cap, a zip
// of package.properties (name, aid, version, applets) and the class files; <last>.exp, the
// package's name, AID, version and classes as text; <last>.jca, the package's .package, .aid,
// .version and .applet lines. It does not translate byte code. Other options are accepted and
// ignored. Exit status 0, or 1 with the error on stderr.
package com.sun.javacard.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Converter {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    static void run(String[] args) throws IOException {
        String classDir = ".", outDir = ".";
        List<String> out = new ArrayList<String>(), applets = new ArrayList<String>(), names = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-classdir")) classDir = args[++i];
            else if (args[i].equals("-d")) outDir = args[++i];
            else if (args[i].equals("-exportpath")) i++;
            else if (args[i].equals("-applet")) applets.add(args[++i] + " " + args[++i]);
            else if (args[i].equals("-out")) {
                while (i + 1 < args.length && Arrays.asList("JCA", "EXP", "CAP").contains(args[i + 1])) out.add(args[++i]);
            } else if (!args[i].startsWith("-")) names.add(args[i]);
        }
        if (names.size() != 3) throw new IOException("usage: Converter [options] <package> <AID> <major.minor>");
        if (out.isEmpty()) out.addAll(Arrays.asList("JCA", "EXP", "CAP"));
        String pkg = names.get(0), path = pkg.replace('.', '/'), last = pkg.substring(pkg.lastIndexOf('.') + 1);
        File[] classes = new File(classDir, path).listFiles((d, n) -> n.endsWith(".class"));
        if (classes == null || classes.length == 0) throw new IOException("no class files of " + pkg + " in " + classDir);
        for (String applet : applets) {
            String cls = applet.substring(applet.indexOf(' ') + 1);
            if (!new File(classDir, path + "/" + cls.substring(cls.lastIndexOf('.') + 1) + ".class").isFile()) {
                throw new IOException("applet class " + cls + " is not in " + pkg);
            }
        }
        Properties p = new Properties();
        p.setProperty("name", pkg);
        p.setProperty("aid", names.get(1));
        p.setProperty("version", names.get(2));
        p.setProperty("applets", String.join(",", applets));
        File dir = new File(outDir, path + "/javacard");
        dir.mkdirs();
        if (out.contains("CAP")) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, last + ".cap")))) {
                zip.putNextEntry(new ZipEntry("package.properties"));
                StringWriter text = new StringWriter();
                p.store(text, null);
                zip.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
                for (File c : classes) {
                    zip.putNextEntry(new ZipEntry(path + "/" + c.getName()));
                    zip.write(Files.readAllBytes(c.toPath()));
                }
            }
        }
        StringBuilder exp = new StringBuilder("package " + pkg + " " + names.get(1) + " " + names.get(2) + "\n");
        for (File c : classes) exp.append("class " + c.getName().replace(".class", "") + "\n");
        if (out.contains("EXP")) Files.writeString(new File(dir, last + ".exp").toPath(), exp);
        StringBuilder jca = new StringBuilder(".package " + path + " {\n\t.aid " + names.get(1) + ";\n\t.version " + names.get(2) + ";\n");
        if (!applets.isEmpty()) jca.append("\t.applet {\n\t\t" + String.join(";\n\t\t", applets) + ";\n\t}\n");
        if (out.contains("JCA")) Files.writeString(new File(dir, last + ".jca").toPath(), jca.append("}\n"));
    }
}
