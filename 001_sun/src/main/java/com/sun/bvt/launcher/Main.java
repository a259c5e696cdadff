/*
 * Builds a command line that runs javatest.jar from the suite's lib directory in a child JVM, with
 * bvt-scio.jar appended to the boot class path, and exits with the child's status. Arguments
 * starting with -D or -X go to the child JVM and the rest go to javatest.jar. The suite root comes
 * from -testsuite, then TCK_HOME, then the class path entry whose manifest names this class. The
 * main thread starts the child and waits for it, while the collector thread copies whatever output
 * is available every 200 ms. Both take the lock on Main.class, so the final drain in close never
 * interleaves with a poll.
 */
package com.sun.bvt.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Launches javatest.jar in a child JVM with bvt-scio.jar added to its boot class path, echoes
 * the child's output and exits with the child's status.
 */
public class Main{

    /**
     * Pause between the collector's polls of the child's streams, in milliseconds.
     */
    private static final long COLLECTOR_SLEEP_TIME = 200;
    /**
     * Window in milliseconds in which a child that has already exited is treated as a failed
     * start.
     */
    private static final long CHECKER_SLEEP_TIME = 100;
    private static final long SLEEP_TIME = 2000; // delay before retrying to start the process
    private static final int START_ATTEMPTS = 3; // tries before the start fails

    private static final int STATE_ERROR = -1;

    private static final String PROC_NAME = "Binary Verification Tool";

    /**
     * Names of directories that are stepped over, when they hold the launcher jar, to reach the
     * suite root.
     */
    private static final String SUB_DIRS[] = { "lib", "bin", "tests" };

    /**
     * Null until a Descriptor constructor returns; the collector reads it on every poll.
     */
    private static Descriptor descriptor;

    private static Collector collector = new Collector();

    private static ArrayList<String> cmdArgs = new ArrayList<>();
    private static ArrayList<String> jvmArgs = new ArrayList<>();

    // Use user provided directory or search the working tree
    private static String tckHome = null;

    public static void main(String[] args)  {

        parseArgs(args);
        
        ArrayList<String> cmdList = new ArrayList<>();

        // The running JVM's own home is preferred, so the child uses the same Java as the
        // launcher; JAVA_HOME is only a fallback.
        String javaHome = System.getProperty("java.home");
        if(javaHome==null) {
            javaHome = System.getenv("JAVA_HOME");
        }
        
        if(tckHome == null){
           tckHome = System.getenv("TCK_HOME");
        } 
        
        if(tckHome == null){
           String path = System.getProperty("java.class.path");
           // Reached only when neither -testsuite nor TCK_HOME gave a root; each path entry is
           // then checked as a jar.
           tckHome = findTckRoot(path.split(File.pathSeparator));
        }

        String libDir = tckHome + File.separator + "lib" + File.separator;

        // 1st element in the list is java executable
        cmdList.add(javaHome + File.separator + "bin" + File.separator + "java");

        // Add JVM args
        cmdList.addAll(jvmArgs);

        cmdList.add("-Xbootclasspath/a:" + libDir + "bvt-scio.jar");
        
        cmdList.add("-Djavatest.security.noSecurityManager=true");

        cmdList.add("-jar");

        // Next is JT
        cmdList.add(libDir + "javatest.jar");

        // Add command line args
        cmdList.addAll(cmdArgs);

        // Convert
        String[] cmd = cmdList.toArray(new String[cmdList.size()]);

        // A null environment lets the child inherit this process's environment; System.exit then
        // ends the JVM even though the collector thread may still be running.
        int status = execute(PROC_NAME, cmd, null);
        System.exit(status);
    }
    
    /**
     * Returns the directory of the first class path entry whose manifest Main-Class is this class,
     * going up one more level when that directory is lib, bin or tests; for example
     * /opt/suite/lib/bvt.jar gives /opt/suite/lib and then /opt/suite.
     */
    private static String findTckRoot(String[] classpath){
           String clName = Main.class.getName();
        for(String name : classpath) {
            String mainClass = findMainClass(name);
            if(mainClass!=null && clName.equals(mainClass)){
                // goto root
                 String parent = dirname(name);
                 for(String path : SUB_DIRS) {
                     if(parent.endsWith(File.separator+path)) {
                        return dirname(parent);
                     }
                 }

                return parent;
            }
        }

        // fail to find
        throw new IllegalArgumentException("Can not find the jar file in classpath");
    }

    /**
     * "-testsuite" is matched case-insensitively and the next argument becomes tckHome, yet both
     * still pass to javatest.jar unchanged; a trailing -testsuite with no value sets no root, and
     * if it is given twice the last one wins.
     */
    private static void parseArgs(String[] args){
        for(int i=0;i<args.length;i++){
            
            if("-testsuite".equals(args[i].toLowerCase()) && i + 1 < args.length) {
                tckHome = args[i+1];
            }
            (isJvmArg(args[i]) ? jvmArgs : cmdArgs).add(args[i]);
        }
    }

    private static boolean isJvmArg(String arg) {
        // Only these two prefixes count, so an option such as -cp or -ea goes to javatest.jar
        // rather than to the child JVM.
        return arg.startsWith("-D") || arg.startsWith("-X");
    }

    /**
     * Any failure while building the descriptor or starting the collector still goes to
     * waitUntilDone, which yields -1 while descriptor is null.
     */
    private static int execute(String processName, String[] cmd, String[] env){

        try {
            descriptor = new Descriptor(processName, cmd, env);

            if (!collector.isAlive()) {
                 collector.start();
            }

        } catch (Throwable e) {
            return waitUntilDone(descriptor);
        }

        // now wait until the whole process is done
        return waitUntilDone(descriptor);
    }

    private static int waitUntilDone(Descriptor current) {

        // Also covers a descriptor whose start attempts all failed, leaving process null.
        if (current == null || current.process == null) {
             return STATE_ERROR;
        }

        try {
            // close(false) blocks until the child exits and drains its last output; finish only
            // stops the collector after its current sleep.
            int status = current.close(false);
            collector.finish();

            return status;
        }catch(RuntimeException ex){
            return STATE_ERROR;
        }
    }

    /**
     * Reads only what available() reports, so it never blocks on a running child; nothing buffered
     * gives "", and a read error keeps the bytes read so far. Example: with 10 bytes available, a
     * 10-byte buffer is filled over as many reads as needed.
     */
    private static String readAll(InputStream in) {
        if (in == null)
            return "";

        int pos = 0;
        byte[] buff = new byte[0];
        try {

            int length = in.available();

            if (length == 0) {
                return "";
            }

            buff = new byte[in.available()];

            int bytesRead = 0;

            while ((bytesRead = (in.read(buff, pos, buff.length - pos))) > 0) {

                pos += bytesRead;

                if (pos >= buff.length) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return new String(buff, 0, pos);
    }

    /**
     * Holds the Main.class lock that close also takes; skipping inactive descriptors stops the
     * collector printing after close has drained the streams.
     */
    private static synchronized void readBuffers(Descriptor item) {
        if (item == null || item.isActive == false) {
            return;
        }

        if (item.err != null) {
            String errData = readAll(item.err);

            if (errData != null) {
                System.err.print(errData);
            }
        }

        if (item.out != null) {
            String data = readAll(item.out);

            if (data != null) {
                System.out.print(data);
            }
        }
    }

    /**
     * Owns one child and its two streams; state keeps the last exit status or -1, and once
     * isActive is false close just returns state.
     */
    private static class Descriptor{

        private boolean isActive = true;

        private String name;

        private Process process;

        private InputStream out;

        private InputStream err;

        private int state;

        public Descriptor(String name, String[] cmd, String[] env) {
            this.name = name;
            // A failed exec is retried after gc, finalization and a 2 s pause, up to
            // START_ATTEMPTS tries. The last failed try, or an interrupt during the pause, ends the
            // loop with no process and state -1.
            for (int attempts = 1;; attempts++) { // retry until the process starts or the tries run out

                try {
                    process = Runtime.getRuntime().exec(cmd, env, null);


                    err = process.getErrorStream(); 
                    out = process.getInputStream();



                    // A child that ends inside the 100 ms window is closed here with state -1, but
                    // process stays set, so waitUntilDone then gets -1 from close without waiting.
                    checkProcess(CHECKER_SLEEP_TIME);


                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (attempts == START_ATTEMPTS) {
                        state = STATE_ERROR;
                        return;
                    }
                    try {
                        Runtime run = Runtime.getRuntime();
                        run.gc();
                        run.runFinalization();

                        Thread.sleep(SLEEP_TIME);

                    } catch (InterruptedException ie) {
                        if (process != null) {
                            close(true);
                        }
                        state = STATE_ERROR;
                        return;
                    }
                }
            }
        }

        /**
         * A helper thread waits for the process while this thread sleeps waitTime; the helper is
         * then interrupted and joined, and its flag shows whether the child exited in that window.
         * If it did, the pending error text and exit code are printed and the state becomes -1
         * even when the exit code was 0.
         */
        public void checkProcess(long waitTime) {
            ProcessChecker checker = new ProcessChecker(process);

            checker.start();

            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException ex) {
                ; // ignore
            }

            if (!checker.isInterrupted()) {
                checker.interrupt();
            }

            try {
                checker.join();
            } catch (InterruptedException ex) {
                ; // ignore
            }

            if (!checker.isProcessAlive()) {
                String errMessage = readAll(err);

                int exitCode = process.exitValue();
                process.destroy();
                checker = null;
                close(true);
                state = STATE_ERROR;

                System.err.println("Process ends with status '" + exitCode + "'.\nError message: " + errMessage);
                return;
            }
            checker = null;
        }

        /**
         * With isDestroy true, exitValue is read without waiting, and a child still running gives
         * -1; with false, waitFor blocks until exit, and an interrupt becomes a RuntimeException.
         * In every case the finally block drains output under the Main.class lock, marks the
         * descriptor inactive and destroys the process.
         */
        private int close(boolean isDestroy) {
            if (isActive == false) {
                return state;
            }
            try {
                if (isDestroy) {
                    state = process.exitValue();
                } else {
                    state = process.waitFor();
                }
                return state;

            } catch (InterruptedException ex) {
                throw new RuntimeException(name + "  have been interrupted");
            } catch (IllegalThreadStateException e) {
                state = STATE_ERROR;
                return state;
            } finally {
                synchronized (Main.class) {
                    readBuffers(this);
                    isActive = false;
                }
                process.destroy();
            }
        }

        private static class ProcessChecker extends Thread{

            Process process;

            volatile boolean isProcessAlive = true;

            public ProcessChecker(Process process){
                super("ProcessCheckerThread");
                this.process = process;
            }

            @Override
            public void run() {
                try {
                    process.waitFor();
                    // Reached only when waitFor returns before the checker is interrupted.
                    isProcessAlive = false;
                    return;
                } catch (InterruptedException ex) {
                    ;
                }
            }

            public boolean isProcessAlive() {
               return isProcessAlive;
            }
        }
    }

    private static class Collector extends Thread{

        private volatile boolean stopped = false;

        public Collector(){
            super("CollectorThread");
        }

        @Override
        public void run() {
           
            try {
                while (!stopped) { 
                     // The static field is read on each pass so that the poll sees the descriptor
                     // once its constructor returns.
                     readBuffers(descriptor);

                    Thread.sleep(COLLECTOR_SLEEP_TIME);
                }
            } catch (InterruptedException e) {
                ;
            }
           
        }

        private void finish(){
            stopped = true;
        }
    }

    /**
     * Any failure, such as a directory entry or a jar without a manifest, gives null.
     */
    private static String findMainClass(String name){
        try (JarFile jar = new JarFile(name)) {

            return jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Cuts at whichever comes later, the last File.separator or the last '/'; "a/b/c.jar" gives
     * "a/b", while a name with no separator, or only one at index 0, gives ".".
     */
    private static String dirname(String name){
        int pos = name.lastIndexOf(File.separator);
        pos = Math.max(pos, name.lastIndexOf("/"));

        return pos>0 ? name.substring(0,pos) : ".";
    }
}
