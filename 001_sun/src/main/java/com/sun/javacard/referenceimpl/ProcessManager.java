package com.sun.javacard.referenceimpl;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CardProxyException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Class ProcessManager contains all information needed to manage execution of
 * reference implementation scripts.
 */
public class ProcessManager {

    /**
     * Interval in milliseconds between two Collector polls of process output.
     */
    public static final long COLLECTOR_SLEEP_TIME = 200; // Nombre de millisecondes
    /**
     * Milliseconds a new process must survive before it counts as started.
     */
    public static final long CHECKER_SLEEP_TIME = 100; // Nombre de millisecondes
    /**
     * Milliseconds to wait before retrying a process start that raised IOException.
     */
    public static final long SLEEP_TIME = 2000; // Nombre de millisecondes
    /**
     * Times a process start that raised IOException is tried before the start fails.
     */
    public static final int START_ATTEMPTS = 3;
    
    public static final int STATE_ERROR = -1;

        
    // Permet de compter les instances de ce type de threads
    private static int checkerCounter = 0;
    
    /**
     * Class used to store information about running process specified by its
     * name and arguments.
     */
    public class Descriptor {
    	//Boolean qui indique si le processus n'a pas encore ete ferme
    	private boolean isActive = true;
        public String  name;       // Process name
        public File work_dir;      // Working directory
        public Process process;      // The process itself
        public InputStream out;      // Process's stdout stream
        public InputStream err;      // Process's stderr stream
        public StringBuffer outBuffer;  // Buffer in which stdout is collected;
        public StringBuffer errBuffer;  // Same for stderr stream;
        public int  state;      // Will collect process's exit status;
        String errData;
        
        // Constructor starts the process with name and arguments passed
        public Descriptor (String name, String [] prog, String[] env, String work_dir_) throws CardProxyException {
            // A null working directory makes exec use the current process's directory.
            this.work_dir = work_dir_ == null ? null : new File(work_dir_);
            this.name = name;
            outBuffer = new StringBuffer();
            errBuffer = new StringBuffer();
            boolean processError = true;
            int attempts = 0;
            // Retries while exec raises IOException, up to START_ATTEMPTS tries. The last failed
            // try, or an interrupt during the wait, ends the loop with no process and state at
            // STATE_ERROR.
            while(processError) {
            	processError = false;
                try {
                    if (log.isTraceEnabled()) {
                        StringBuffer progCmd = new StringBuffer();
                        for (int i = 0; i < prog.length; i++) {
                            progCmd.append('"').append(prog[i]).
                                    append('"').append(' ');
                        }
                        log.log("Trying to start process command: " +
                                progCmd.toString(),
                                0);
                    }
                    // start the process, create corresponding streams:
                    process=Runtime.getRuntime().exec(prog, env, work_dir);
                    err = process.getErrorStream();
                    out = process.getInputStream();
                    // A CardProxyException from here is not caught, so a process that exits within
                    // CHECKER_SLEEP_TIME makes the constructor throw.
                    checkProcess(CHECKER_SLEEP_TIME);
                    log.log(I18n.getString("descriptor.name", (Object) this , name), 2);
                } catch(IOException e) {
                	processError = true;
                    e.printStackTrace();
                    if (++attempts == START_ATTEMPTS) {
                        state = STATE_ERROR;
                        return;
                    }
                    try { // free a little bit of memory and wait before retrying
                        Runtime run = Runtime.getRuntime();
                        run.gc();
                        run.runFinalization();
                        Thread.currentThread().sleep(ProcessManager.SLEEP_TIME);
                    }catch (InterruptedException ie) {
                        // destroy the process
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
         * A helper thread waits on the process while this thread sleeps. If the process ended
         * within sleepTime, its stderr is reported and the descriptor is closed.
         */
        public void checkProcess(long sleepTime) throws CardProxyException  {
            ProcessChecker checker = new ProcessChecker(process);
            checker.start();
            try {
                Thread.currentThread().sleep(sleepTime);
            }catch (InterruptedException ex){
            }
            if (!checker.isInterrupted()) {
                checker.interrupt();
            }
            try {
                checker.join();
            } catch (InterruptedException ex) {
            }
            if (!checker.isProcessAlive()){
                String errMessage = readAll(this.err);
                if (errMessage == null || errMessage.length() == 0) {
                	// stderr may already have been drained by the Collector. errData keeps only
                	// the chunk from its latest poll.
                	errMessage = errData;
                }
                int exitCode = process.exitValue();
                process.destroy();
                checker = null;
                close(true);
                state = STATE_ERROR;
                log.log("checkProcess() - Process is dead", 1);
                throw new CardProxyException("Process ends with status '" + exitCode +"'.\nError message: " + errMessage);
            }
            log.log("checkProcess() - Process isn't dead", 1);
            checker = null;
        }
        
        
        
        /**
         * Runs at most once: later calls return the stored state. With isDestroy, exitValue throws
         * IllegalThreadStateException if the process still runs, and state becomes STATE_ERROR.
         */
        public int close(boolean isDestroy){
        	if(!isActive){
        		return state;
        	}
            try { // Wait till the process stops running and store it's return code;
            	if(isDestroy){
            		state = process.exitValue();
            	} else {
	                state = process.waitFor();
            	}
                return state;
            } catch(InterruptedException ex) {
                // let this be our problem:
                throw new RuntimeException(I18n.getString("descriptor.runtime.exception", name));
            } catch (IllegalThreadStateException e){
            	state = STATE_ERROR;
            	return state;
            } finally {
                process.destroy();
                log.log(I18n.getString("descriptor.name", name, isDestroy ? "' is destroyed" : "' is completed"), 2);
                // Same lock the Collector takes per descriptor, so the final drain and stream
                // closing never overlap a poll.
                synchronized(this) {
                    readBuffers(this);
                    CJCRECardService.closeStream(out);
                    CJCRECardService.closeStream(err);
                    isActive = false;
                }
                log.log(I18n.getString("descriptor.closed", this, name), 2);
            }
        }

        private class ProcessChecker extends Thread {
            
            Process process;
            volatile boolean isProcessAlive = true;
            
            public ProcessChecker(Process process) {
                // The shared static counter only numbers thread names.
                super("ProcessCheckerThread_" + (++checkerCounter));
                this.process = process;
            }
            
            public void run() {
                try {
                    process.waitFor();
                    isProcessAlive = false;
                }catch (InterruptedException ex){
                }
            }
            
            public boolean isProcessAlive() {
                return isProcessAlive;
            }   
        }
    }

    
    // Collector is a thread responsible for reading data from the output stream
    // of executed processes, fearing they may stop if too much data appears in
    // stdout or stderr and is not read. To store the data, collector uses
    // java.lang.StringBuffer collections associated with every process descriptor.
    public class Collector extends Thread {
        public Collector() {
            super("CollectorThread_" + (++ProcessManager.collectorCounter));
        }       

        // Collector's cycle runs for ever
        private boolean isExecuting = true;

        /**
         * Each pass drains available output from every descriptor, moves inactive ones to closed
         * and replaces children with the still-active ones. It then sleeps, so output is read at
         * most every COLLECTOR_SLEEP_TIME ms.
         */
        public void run() {
            try {
                while(true) { // The cycle terminates only if exeption occures:
                    synchronized(children) {
                    	//On ne garde que ceux encore ,actif dans l'ensemble children
                    	//On vire les autres en les mettant dans l'ensemble closed
                    	HashSet new_set = new HashSet();
                    	for(Iterator e = children.iterator(); e.hasNext();) {
                            Descriptor current = (Descriptor)e.next();
                            ((current.isActive) ? new_set  : closed).add(current);
                            synchronized(current) {
                            	// Reading information from Process, adding it to current
                            	readBuffers(current);
                            }
                        }
                    	children.retainAll(new_set);
                    }
                    // On laisse le temps aux processus de se remplir
                    Thread.currentThread().sleep(COLLECTOR_SLEEP_TIME);
                }
            }catch(InterruptedException e) {
                log.log(I18n.getString("collector.interrupted"), 2);
            }
        }
    }

    // class Status describes process's execution status
    public static class Status {
        public String name;
        public int    status;
        public String out;
        public String err;

        public Status(String name, int status, StringBuffer out, StringBuffer err) {
            // Takes a snapshot of the buffers' text at construction.
            this(name, status, out.toString(), err.toString());
        }
        public Status(String name, int status, String out, String err) {
            this.name = name;
            this.status = status;
            this.out = out;
            this.err = err;
        }
    }

    // Class ProcessManager: constructor
    public ProcessManager(Logger log) {
        this.log = log;
    }

    // Descriptors of the processes that are still active
    private HashSet children = new HashSet();
    //Ensemble des processus termines
    private HashSet closed = new HashSet();
    private Logger  log = null;       // Logger used to log current process manger events into
    
    private static int collectorCounter = 0;
    
    private Collector collector = new Collector();
    
    public Status execute(String name,String [] prog,String[] env) {
    	Descriptor current = null;
    	try{
    		// start the process, create corresponding streams:
        	current = start(name,prog,env);
    	}catch (Throwable e){
    		// If start failed, current is still null and waitUntilDone returns nullStatus.
    		return waitUntilDone(current);
    	}
        return waitUntilDone(current);
    }
    
    public Descriptor start(String name, String [] prog,String[] env) throws CardProxyException {
    	return start(name, prog, env, null);
    }
    
    public Descriptor start(String name, String [] prog,String[] env, String work_dir) throws CardProxyException {
        // start the process, create corresponding streams:
        Descriptor current = new Descriptor(name,prog,env,work_dir);
        if (current.process == null) {
            throw new CardProxyException("Process '" + name + "' was not started.");
        }
        synchronized(children) {
            // Registered before the collector runs, so its output is polled from the first pass
            // on.
            children.add(current);
        }
        if (!collector.isAlive()) {
        	// A new collector thread starts with the first process while none is running.
        	collector = new Collector();
        	collector.start();
        }
        // close Process.stdin stream:
        CJCRECardService.closeStream(current.process.getOutputStream());
        return current;
    }
    
    /**
     * Shared result for a missing descriptor or an interrupted wait.
     */
    private static Status nullStatus = new Status("null", STATE_ERROR,"","");
    
    public Status waitUntilDone(Descriptor current){
    	if(current == null){
    		return nullStatus;
    	}
    	if(current.process == null){
    		return new Status(current.name, STATE_ERROR,"","");
    	}
	    try {
	        // Arguments are evaluated left to right: close(false) waits for exit and drains the
	        // last output before the buffers are read.
	        return new Status(current.name, current.close(false), current.outBuffer, current.errBuffer);
	    } catch (RuntimeException ex) {
	    	return nullStatus;
	    } finally {
	    	// A second close returns at once because the descriptor is already inactive.
	    	current.close(false);
	    }
    }   
    
    public void closeAllProcesses(){
    	log.log(I18n.getString("start.closeallprocess"), 2);
    	
    	synchronized(children){
            for(Iterator e = children.iterator(); e.hasNext();) {
                Descriptor current = (Descriptor)e.next();
                log.log(I18n.getString("some.process.is.not.closed", current.name), 2);
                // Processes still registered are destroyed without waiting for them.
                current.close(true);
            }
            for(Iterator e = closed.iterator(); e.hasNext();) {
                Descriptor current = (Descriptor)e.next();
                if(current.process != null){
                	current.process.destroy();
                }
                CJCRECardService.closeStream(current.out);
                CJCRECardService.closeStream(current.err);
            }
        }

    	collector.interrupt();
    	log.log(I18n.getString("finish.closeallprocess"), 2);
    }
    
    /**
     * Reads only the bytes available() reports, so a poll never waits for more output. Errors are
     * swallowed and the bytes read so far are returned; null or nothing available gives "".
     */
    public String readAll(InputStream in) {
    	if(in == null){
    		return "";
    	}
    	int pos = 0, length = 0;
    	byte[] buff = new byte[0];
    	try{
    		int numToRead = 0;
    		length =  in.available();
    		if(length == 0){
    			return "";
    		}
    		buff = new byte[in.available()];
    		while((numToRead = in.read(buff, pos, buff.length - pos)) > 0){
    			
    			pos += numToRead;
    			if(pos >= buff.length){
    				break;
    			}
    		}
    	}catch (Exception ex){
    		// Do nothing
    	}
    	return new String(buff,0,pos);
    }

    private void readBuffers(Descriptor item) {
    	if(item == null || !item.isActive){
    		return;
    	}
    	if(item.err != null){
	    	String data = readAll(item.err);
	    	// Overwritten on every poll, even with "", so it holds only the most recent stderr
	    	// chunk.
	    	item.errData = data;
	    	if(item.errBuffer != null){
	    		item.errBuffer.append(data);
	    	}
    	}
    	if(item.out != null){
    		String data = readAll(item.out);
    		if(item.outBuffer != null){
	    		item.outBuffer.append(data);
    		}
    	}
    }
}
