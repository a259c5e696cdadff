package com.sun.bvt.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <p>
 * Launches the Binary Verification Tool in a separate JVM, forwards its
 * standard and error output and exits with its exit status.
 */
public class Main
{

	// timeout constants (in ms)
	private static final long COLLECTOR_SLEEP_TIME = 200;
	private static final long CHECKER_SLEEP_TIME = 100;
	private static final long SLEEP_TIME = 2000;
	private static final int START_ATTEMPTS = 3;

	private static final int STATE_ERROR = -1;

	private static final String PROC_NAME = "Binary Verification Tool";
	private static final String JAR_NAME = "bvt-launcher.jar";

	// for store process descriptions
	private static Descriptor descriptor;
	private static Collector collector = new Collector();

	private static ArrayList<String> cmdArgs = new ArrayList<String>();
	private static ArrayList<String> jvmArgs = new ArrayList<String>();
	private static String tckHome = null;

	/**
	 * Main method.
	 */
	public static void main(String[] args)
	{
		parseArgs(args);

		// try getting java.home from sys properties
		String javaHome = System.getProperty("java.home");

		// no java.home set? try getting JAVA_HOME from environment
		if (javaHome == null) {
			javaHome = System.getenv("JAVA_HOME");
		}

		// no tck.home set? try getting TCK_HOME from environment
		if (tckHome == null) {
			tckHome = System.getenv("TCK_HOME");
		}

		// try getting launcher jar location from class path
		String classPath = System.getProperty("java.class.path");
		// The class path is split on the platform separator and each entry is searched for the
		// launcher jar name. The last matching entry wins.
		String[] elements = classPath.split(File.pathSeparator);
		String jarLocation = null;

		for (String element : elements) {
			// The directory is the text before the jar name, so it keeps its trailing separator.
			// For example, "lib/bvt-launcher.jar" gives "lib/", which is then joined straight to
			// "bvt-scio.jar" and "javatest.jar".
			int endIdx = element.indexOf(JAR_NAME);
			if (endIdx != -1) {
				// A bare "bvt-launcher.jar" entry means the current directory.
				if (endIdx == 0) {
					jarLocation = "./";
				} else {
					jarLocation = element.substring(0, endIdx);
				}
			}
		}

		// no classpath set? try using TCK_HOME/lib
		if (jarLocation == null) {
			// This fallback depends on tckHome, which comes from "-testsuite" or the TCK_HOME
			// environment variable.
			jarLocation = tckHome + "/lib/";
		}

		// now we have java.home or JAVA_HOME, tck.home or TCK_HOME and location of launcher jar

		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(javaHome + File.separator + "bin" + File.separator + "java");
		cmd.addAll(jvmArgs);
		cmd.add("-Xbootclasspath/p:" + jarLocation + "bvt-scio.jar");
		cmd.add("-Djavatest.security.noSecurityManager=true");
		cmd.add("-jar");
		cmd.add(jarLocation + "javatest.jar");
		cmd.addAll(cmdArgs);
		// This blocks until the child process ends, so its exit status becomes this JVM's exit
		// status. A launch failure gives STATE_ERROR (-1).
		int status = execute(PROC_NAME, cmd.toArray(new String[cmd.size()]), null);

		System.exit(status);
	}

	private static void parseArgs(String[] args)
	{
		for (int i = 0; i < args.length; i++) {
			// The "-testsuite" match ignores case, and its value is the next argument. Both
			// arguments are still forwarded to the tool in cmdArgs.
			if ("-testsuite".equals(args[i].toLowerCase()) && i + 1 < args.length) {
				tckHome = args[i + 1];
			}
			// Arguments starting with "-D" or "-X" go before "-jar", so they configure the child
			// JVM. All other arguments go to javatest.jar, each kept whole.
			if (args[i].startsWith("-D") || args[i].startsWith("-X")) {
				jvmArgs.add(args[i]);
			} else {
				cmdArgs.add(args[i]);
			}
		}
	}

	// execution
    /**
     * <p>
     * This method is a wrapper that starts a new process.
     * </p>
     * 
     * @param processName -
     *            this name can be the same for different process execution
     * @param cmd -
     *            the same way as for Runtime.exec()
     * 
     * @param env -
     *            the same way as for Runtime.exec()
     * 
     * @return this code may be different depending on whether or not the
     *         process was finished normally. Notice that the return code is 0,
     *         for a successful process. </p>
     * 
     *         Example: execute("TEST", new String[] {"dir"}, null);
     */
    private static int execute(String processName, String[] cmd, String[] env) {
		try {
			// descriptor is static because the collector thread reads it on every poll. It must be
			// assigned before the collector starts.
			descriptor = new Descriptor(processName, cmd, env);
			// The collector is a single thread, and a Thread can be started only once.
			if (!collector.isAlive()) {
				collector.start();
			}
		} catch (Throwable e) {
			// If the descriptor could not be built, descriptor is null here and waitUntilDone
			// returns STATE_ERROR.
			return waitUntilDone(descriptor);
		}

		// while waiting, the collector thread will collect the output
		// of each process running.
		return waitUntilDone(descriptor);
	}

    /**
     * <p>
     * Waits until the process of the given descriptor ends, then stops the
     * collector.
     * </p>
     * 
     * <p>
     * Returns the exit status of the process, or STATE_ERROR if there is no
     * process or the wait has been interrupted.
     */
    private static int waitUntilDone(Descriptor current) {
    	if (current == null || current.process == null) {
    		return STATE_ERROR;
    	}
		// At this point it should not be any other process running the test
		int status;
		// close(false) waits for the process and drains its remaining output before the collector
		// is told to stop.
		try {
			//wait until close descriptor: read buffer and wait until complete
			status = current.close(false);
			//stop collector
			collector.finish();
		} catch (RuntimeException ex) {
			//waiting for the process has been interrupted
			return STATE_ERROR;
		}
		return status;
	}

    /**
     * <p>
     * This code should be fast to read all the information, since only the
     * available information will be read.
     * </p>
     * 
     * <p>
     * Read all the available information from the <code>InputStream</code>.
     * It does not blocks.
     * </p>
     * 
     * <p>
     * Return "" at the end.
     */
    private static String readAll(InputStream in)
    {
        if (in == null)
            return "";
        int pos = 0;
        byte[] buff = new byte[0];

        try
        {
            // Only the bytes already available are read, so the collector never blocks on a quiet
            // stream.
            int length = in.available();
            if(length == 0)
            	return "";

            buff = new byte[in.available()];
            int bytesRead = 0;
            // The loop stops when read returns 0 or -1, or when the buffer is full.
            while ((bytesRead = in.read(buff, pos, buff.length - pos)) > 0
                    && pos < buff.length) {
                pos += bytesRead;
            }
        }
        catch (Exception e)
        {
            // reading should never fail

        }
        // If reading throws, the bytes read so far are still returned. They are decoded with the
        // platform default charset.
        return new String(buff, 0, pos);
    }

    // collecting
    // collect all the information from all the process running
    private static synchronized void readBuffers(Descriptor item) {
		// Skipping inactive descriptors stops the collector from reading streams after close has
		// drained them.
		if (item == null || !item.isActive) {
			return;
		}
		//else access to buffers correct

		if (item.err != null) {
			String errData = readAll(item.err);
			if (errData != null) {
				System.err.print(errData);
			}
		}

		if (item.out != null) {
			String data = readAll(item.out);
			if (null != data) {
				System.out.print(data);
			}
		}

	}

	/**
	 * Polls the current descriptor every COLLECTOR_SLEEP_TIME (200 ms) and forwards its output
	 * until finish is called.
	 */
	private static class Collector extends Thread
	{
		private volatile boolean stopped = false;

		public Collector()
		{
			super("CollectorThread");
		}

		public void run()
		{
			try
			{
				while (!stopped)
				{
					readBuffers(descriptor);
					Thread.sleep(COLLECTOR_SLEEP_TIME);
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		private void finish()
		{
			stopped = true;
		}
	}

	private static class Descriptor
    {
        /**
         * <p>
         * it it is not active, then 'this' should not be accessed
         */
        private boolean isActive = true;

        /**
         * The Name of the descriptor.
         */
        private String name;

        /**
         * The <code>Process</code>associated to this descriptor.
         */
        private Process process;

        /**
         * The <code>InputStream</code>for the standard output of the
         * Process. This can be opened too, giving the process creator a
         * convinient way to read the output of the called process, provided
         * this is readed fast enough, since the input and output buffers for
         * the process are not infinite.
         */
        private InputStream out;

        /**
         * The <code>InputStream</code>for the Error output of the
         * Process. This can be opened too, giving the process creator a
         * convinient way to read the output error of the called process,
         * provided this is readed fast enough, since the input and output
         * buffers for the process are not infinite.
         */
        private InputStream err;

        /**
         * The last know status of the process.
         */
        private int state;

        public Descriptor(String name, String[] cmd, String[] env)
        {
            super();

            this.name = name;

            // A failed exec is retried after a GC, finalization and a SLEEP_TIME (2000 ms) pause.
            // This repeats until exec succeeds, START_ATTEMPTS tries have failed or the sleep is
            // interrupted.
            for (int attempts = 1;; attempts++)
            {
                try
                {
					process = Runtime.getRuntime().exec(cmd, env, null);

                    err = process.getErrorStream();
                    out = process.getInputStream();
                    // Waits CHECKER_SLEEP_TIME (100 ms) to catch a process that exits right after
                    // starting.
                    checkProcess(CHECKER_SLEEP_TIME);

                    return;
                }
                catch (IOException e)
                {
                    // something happened, try to recover
                    e.printStackTrace();
                    if (attempts == START_ATTEMPTS)
                    {
                        state = STATE_ERROR;
                        return;
                    }
                    try
                    {
                        Runtime run = Runtime.getRuntime();
                        // try to free as much memory as we can.
                        run.gc();
                        run.runFinalization();
                        // give some time to see if the process can recover
                        Thread.sleep(SLEEP_TIME);
                    }
                    catch (InterruptedException ie)
                    {
                        // we are lost.
                        if (process != null)
                        {
                            close(true);
                        }
                        state = STATE_ERROR;
                        return;

                    }
                }
            }
        }

        /**
         * <p>
         * This will test if the <code>process</code>is alive or not, by
         * waiting <code>waitTime</code>ms and then checking whether the
         * process has ended.
         * </p>
         * 
         * <p>
         * It will read the <code>err</code>stream, as soon as it recieve
         * that the process has died
         * </p>
         * 
         * 
         */
        public void checkProcess(long waitTime)
        {

            // The checker thread blocks in waitFor. It is interrupted after waitTime, so
            // isProcessAlive stays true unless the process ended within that window.
            ProcessChecker checker = new ProcessChecker(process);
            checker.start();
            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException ex)
            {
            }
            if (!checker.isInterrupted())
                checker.interrupt();
            try
            {
                checker.join();
            }
            catch (InterruptedException ex)
            {
            }
            if (!checker.isProcessAlive())
            {
                String errMessage = readAll(err);
                // exitValue does not throw here because the checker saw waitFor return.
                int exitCode = process.exitValue();
                process.destroy();
                checker = null;

                // close(true) marks the descriptor inactive, so later reads skip it and later
                // close calls return the STATE_ERROR set below.
                close(true);
                state = STATE_ERROR;
                System.err.println("Process ends with status '" + exitCode
                        + "'.\nError message: " + errMessage);

                return;
            }

            checker = null;

        }

        /**
         * <p>
         * This will close this descriptor. This will read all open streams
         * and fixed buffers, once it is marked as inactive.
         * </p>
         * 
         * <p>
         * It will call destroy() on the process in any case.
         * </p>
         * <p>
         * <code>isDestroy</code>will define if it will take the exit value
         * of the process at once, or if will wait until the process is
         * finished. Usually you want to call this with
         * <code>isDestroy</code>false
         * </p>
         * <p>
         * If the process has not ended yet, the state is set to STATE_ERROR;
         * if the wait is interrupted, a RuntimeException is thrown.
         * </p>
         * 
         */
        private int close(boolean isDestroy)
        {
            // close runs once. Later calls return the recorded state.
            if (!isActive)
                return state;
            // cleaning
            try
            {
                if (isDestroy)
                {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running. That case records STATE_ERROR.
                    state = process.exitValue();
                }
                else
                {
                    state = process.waitFor();
                }
            }
            catch (InterruptedException ex)
            {
                // waitUntilDone catches this and returns STATE_ERROR.
                throw new RuntimeException(name + "  have been interrupted");
            }
            catch (IllegalThreadStateException e)
            {
                state = STATE_ERROR;
            }
            finally
            {
                // Output left after exit is drained once more before the descriptor is marked
                // inactive.
                process.destroy();
                synchronized (Main.class)
                {
                    readBuffers(this);
                    isActive = false;
                }
            }
            return state;
        }

        /**
         * <p>
         * small thread class which waits for a process to end and records it.
         * </p>
         * 
         */
        private static class ProcessChecker extends Thread
        {
            Process process;

            /**
             * This becomes false only after waitFor returns.
             */
            volatile boolean isProcessAlive = true;

            public ProcessChecker(Process process)
            {
                super("ProcessCheckerThread");
                this.process = process;
            }

            public void run()
            {
                try
                {
                    process.waitFor();
                    isProcessAlive = false;
                }
                catch (InterruptedException ex)
                {
                    // interrupted while the process is still running,
                    // therefore process alive stays true

                }
            }

            public boolean isProcessAlive()
            {
                return isProcessAlive;
            }
        }

    }
}
