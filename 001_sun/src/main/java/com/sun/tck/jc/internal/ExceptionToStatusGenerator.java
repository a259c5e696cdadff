/*
 * Rewrites Java source files so that one method body in each is wrapped in a try/catch that turns
 * any exception into an ISOException status word. main passes each path to processJava, which
 * parses the file with the javac tree API and runs AdapterInformationExtractorExtractor over each
 * compilation unit with a RunTestCasesContext; the context records the body's character offsets.
 * processJava then rebuilds the text from slices of the original around the inserted wrapper, and
 * main writes the file back only when an insertion happened. The static classesSet is handed to
 * every context for resolving class names through wildcard imports.
 */
package com.sun.tck.jc.internal;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.Trees;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * This class permits to execute every test methods inside try/catch block that
 * automatically transforms all exceptions into status words. This is used for all
 * do test cases applets. This class take as input every source file implementing
 * applet classes, and generates the code in test methods.
 */
public class ExceptionToStatusGenerator {
    /** The set of full class names for adaption purpose. */
    private static HashSet<String> classesSet = createClassesSet();

    /** Process the specific java file. */
    public static boolean processJava(File from, StringWriter out) throws IOException {
        // The whole file is read up front because the output is assembled from slices of this
        // string at the character offsets that SourcePositions reports.
        String jsource = readTextFile(from);
        boolean retVal = false;
        StandardJavaFileManager fileManager = null;
        try {
            File[] sources = { from };
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            fileManager =
                compiler.getStandardFileManager(null, null, null);
            // Only task.parse() is called later, so the files are turned into syntax trees without
            // type checking.
            JavacTask task = (JavacTask) compiler.getTask(null, fileManager, null, null,
                    null, fileManager.getJavaFileObjectsFromFiles(
                    Arrays.asList(sources)));
            Trees root = Trees.instance(task);
            SourcePositions positions = root.getSourcePositions();
            int pos = 0;
            // pos marks how much of jsource has already been copied to out; it only moves forward.
            for (CompilationUnitTree element : task.parse()) {
                RunTestCasesContext context =
                    new RunTestCasesContext(element, positions, classesSet);
                new AdapterInformationExtractorExtractor().scan(element, context);
                // startPosition stays -1 unless setProcessMethod is called, so a unit where no
                // body was recorded fails this test, is left for the final copy unchanged and
                // leaves retVal false.
                if (context.startPosition > pos) {
                    retVal = true;
                    out.write(jsource, pos, context.startPosition - pos);
                    out.write("\n");
                    // The exception is built before the try, so the NO_RESOURCE branch throws an
                    // existing object instead of allocating one.
                    out.write("        javacard.framework.ISOException outOfMemory = " +
                            "new javacard.framework.ISOException((short)0x9c15);\n");
                    out.write("        try {// Added by DoTestGenerator\n");
                    out.write(jsource, context.startPosition,
                            context.endPosition - context.startPosition);
                    // ISOException is caught first so it escapes unchanged; the others become
                    // 0x9c10, 0x9c20 or 0x9c30 combined with the low four bits of the reason, for
                    // example SystemException reason 3 gives 0x9c13. APDUException reasons are
                    // folded first, so reason 0x0401 gives (1 | 2) = 3 and 0x9c33.
                    // ArrayIndexOutOfBoundsException must come before IndexOutOfBoundsException,
                    // and RuntimeException, Exception and Throwable last, because javac rejects a
                    // catch for a subclass placed after one for its superclass.
                    out.write("\n        } catch (javacard.framework.ISOException isoEx) {\n" +
                              "            throw isoEx;\n" +
                              "        } catch (javacard.framework.SystemException se) {\n" +
                              "            short exceptionReason = se.getReason();\n" +
                              "            if (exceptionReason == javacard.framework.SystemException.NO_RESOURCE) {\n" +
                              "                throw outOfMemory;\n" +
                              "            } else {\n" +
                              "                javacard.framework.ISOException.throwIt(" +
                              "(short)((short)0x9c10 | (0x0f & exceptionReason)));\n" +
                              "            }\n" +
                              "        } catch (javacard.security.CryptoException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt(" +
                              "(short)((short)0x9c20 | (0x0f & ex.getReason())));\n" +
                              "        } catch (javacard.framework.APDUException ex) {\n" +
                              "            short reason = ex.getReason();\n" +
                              "            reason = (byte)((reason & (short)0x07) | (reason >> 9));\n" +
                              "            javacard.framework.ISOException.throwIt(" +
                              "(short)((short)0x9c30 | (0x0f & reason)));\n" +
                              "        } catch (ArithmeticException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf0);\n" +
                              "        } catch (ArrayIndexOutOfBoundsException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf1);\n" +
                              "        } catch (ArrayStoreException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf2);\n" +
                              "        } catch (ClassCastException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf3);\n" +
                              "        } catch (IndexOutOfBoundsException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf4);\n" +
                              "        } catch (NegativeArraySizeException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf5);\n" +
                              "        } catch (NullPointerException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf6);\n" +
                              "        } catch (SecurityException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf7);\n" +
                              "        } catch (RuntimeException ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf8);\n" +
                              "        } catch (Exception ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cf9);\n" +
                              "        } catch (Throwable ex) {\n" +
                              "            javacard.framework.ISOException.throwIt((short)0x9cfa);\n" +
                              "        }\n    ");
                    // setProcessMethod puts endPosition just before the closing brace, so copying
                    // resumes there and the brace and the rest of the file come from the original
                    // text.
                    pos = context.endPosition;
                }
            }
            out.write(jsource, pos, jsource.length() - pos);
        } catch (Exception e) {
            // Any failure prints the stack trace and returns false, so main leaves the file
            // untouched even though out may already hold partial text.
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and failure alike, releasing the file manager that
            // getStandardFileManager opened.
            out.flush();
            if (fileManager != null) {
                fileManager.close();
            }
        }
        return retVal;
    }

    /** Main entry point. */
    public static void main(String[] args) throws IOException {
        for (String name: args) {
            StringWriter out = new StringWriter();
            File file = new File(name);
            // The file is overwritten in place with the rebuilt text, and only when processJava
            // returned true.
            if (processJava(file, out)) {
                writeTextFile(file, out.toString());
                System.out.println("Generated MultiTest methods in " + name);
            } else {
                System.out.println("Skipped MultiTest methods generation for " + name);
            }
        }
    }

    /** Create classes set. */
    private static HashSet<String> createClassesSet() {
        // These names are the candidates that getFullClassName in RunTestCasesContext tries when a
        // simple name can come only from a wildcard import.
        HashSet<String> retVal = new HashSet<String>();
        retVal.add("com.sun.javacard.cjck.userinterface.APDU");
        retVal.add("javacard.framework.APDU");
        return retVal;
    }

    /**
     * Read a text file using default encoding.
     */
    public static String readTextFile(File file) throws IOException {
         BufferedReader reader = null;
         IOException e = null;
         char buf[] = null;
         int off = 0;
         try {
             reader = new BufferedReader(new FileReader(file));
             // The buffer is sized from the byte length, which no character count exceeds. The loop
             // stops when the buffer is full or when read returns no more characters, and only the
             // characters read make the string.
             int len = (int) file.length();
             buf = new char[len];
             for (int n = 0;
                     off < len && (n = reader.read(buf, off, len - off)) > 0;
                     off += n);
         } catch (IOException ioe) {
             e = ioe;
         } finally {
             if (reader != null) {
                 reader.close();
             }
         }
         // The IOException is held back until the reader is closed and then rethrown, so the
         // reader is closed on both paths.
         if (e != null) {
             throw e;
         }
         return new String(buf, 0, off);
    }

    /**
     * Write a text file using default encoding.
     */
    public static void writeTextFile(File file, String text) throws IOException {
         IOException e = null;
         FileWriter writer = null;
         try {
             // The parent directories are created first, since FileWriter cannot create the file
             // inside a missing directory.
             mkdirs(file.getAbsoluteFile().getParentFile());
             writer = new FileWriter(file);
             writer.write(text, 0, text.length());
         } catch (IOException ioe) {
             e = ioe;
         } finally {
             if (writer != null) {
                 writer.close();
             }
         }
         if (e != null) {
             throw e;
         }
    }

    /**
     * Creates the directory with the specified path.
     */
    public static boolean mkdirs(String dir) {
        return mkdirs( new File(dir) );
    }

    /**
     * Create all missing directories.
     */
    public static boolean mkdirs(File dir) {
        if (dir.exists()) {
            return dir.isDirectory();
        }
        // Working from the absolute path means getParentFile stays non-null until a root, and a
        // root exists, so the recursion ends there.
        File f = dir.isAbsolute() ? dir : dir.getAbsoluteFile();
        File p = f.getParentFile();
        if (!mkdirs(p)) {
            return false;
        }
        // isDirectory also covers the case where the directory appeared between the exists check
        // and mkdir, which makes mkdir return false.
        return f.mkdir() || f.isDirectory();
    }
}
