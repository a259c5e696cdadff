// Stand-in for the kit's assembler parser (the real one can't be had): driven statically, as the
// mask generator drives it. It reads of a .jca file the package name, its .aid and .version, the
// .applet block, and each .class's .method names with their code size (one byte an opcode or
// operand); other directives are skipped whole.
package com.sun.javacard.jcasm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {

    public static String inputSpec;

    private static final Pattern TOKEN = Pattern.compile("[{};]|[^\\s{};]+");
    private static final List<String> MODIFIERS = Arrays.asList(
            "public", "private", "protected", "static", "final", "abstract", "interface", "shareable", "remote");

    private static InputStream input;
    private static List<String> tokens;
    private static int pos;

    public Parser(InputStream in) {
        ReInit(in);
    }

    public static void ReInit(InputStream in) {
        input = in;
        tokens = null;
    }

    public static JCPackage PackageDeclaration() throws ParseException {
        try {
            String text = new String(input.readAllBytes(), StandardCharsets.ISO_8859_1)
                    .replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", " ");
            tokens = new ArrayList<String>();
            pos = 0;
            for (Matcher m = TOKEN.matcher(text); m.find();) {
                tokens.add(m.group());
            }
            return packageBody();
        } catch (IOException e) {
            throw new ParseException(inputSpec + ": " + e);
        } catch (ParseException e) {
            throw new ParseException(inputSpec + ": " + e.getMessage());
        }
    }

    private static JCPackage packageBody() throws ParseException {
        expect(".package");
        JCPackage p = new JCPackage(next());
        expect("{");
        AID aid = null;
        int major = 0, minor = 0;
        while (!peek("}")) {
            String t = next();
            if (t.equals(".aid")) {
                aid = new AID(next());
                expect(";");
            } else if (t.equals(".version")) {
                String[] v = next().split("\\.");
                expect(";");
                try {
                    major = Integer.parseInt(v[0]);
                    minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
                } catch (NumberFormatException e) {
                    throw new ParseException("bad .version");
                }
            } else if (t.equals(".applet")) {
                expect("{");
                while (!peek("}")) {
                    AID a = new AID(next());
                    p.applets.add(new AppletDeclarator(a, next(), p));
                    expect(";");
                }
                next();
            } else if (t.equals(".class")) {
                String className = null;
                for (String w = next(); !w.equals("{"); w = next()) {
                    if (className == null && !MODIFIERS.contains(w)) className = w;
                }
                classBody(p, className);
            } else {
                skip(t);
            }
        }
        next();
        if (aid == null) throw new ParseException("package " + p.getName() + " has no .aid");
        p.identifier = new PackageIdentifier(aid, major, minor);
        return p;
    }

    private static void classBody(JCPackage p, String className) throws ParseException {
        while (!peek("}")) {
            String t = next();
            if (!t.equals(".method")) {
                skip(t);
                continue;
            }
            String name = null;
            for (String w = next(); !w.equals("{"); w = next()) {
                if (w.contains("(")) name = w.substring(0, w.indexOf('('));
            }
            if (name == null) throw new ParseException("method without a signature in class " + className);
            int size = 0;
            while (!peek("}")) {
                String s = next();
                if (s.startsWith(".") || s.equals("{")) {
                    skip(s);
                } else if (!s.equals(";") && !s.endsWith(":")) {
                    size++;
                }
            }
            next();
            p.methods.add(new JCMethod(className, name, size));
        }
        next();
    }

    /** Skips the rest of a statement that began with t: up to its ";" or over its braced block. */
    private static void skip(String t) throws ParseException {
        int depth = 0;
        while (true) {
            if (t.equals("{")) depth++;
            if (t.equals("}")) depth--;
            if (depth == 0 && (t.equals(";") || t.equals("}"))) return;
            t = next();
        }
    }

    private static boolean peek(String s) throws ParseException {
        if (pos >= tokens.size()) throw new ParseException("unexpected end of file");
        return tokens.get(pos).equals(s);
    }

    private static String next() throws ParseException {
        peek("");
        return tokens.get(pos++);
    }

    private static void expect(String s) throws ParseException {
        String t = next();
        if (!t.equals(s)) throw new ParseException("expected " + s + " but found " + t);
    }
}
