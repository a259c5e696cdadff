/*
 * Runs a test that talks to other parties through a MessageClient reached via a message switch.
 * run decodes the arguments, builds the client with callbacks into this object, then calls go. It
 * returns whichever of go's status and the accumulated message status has the higher type.
 * Incoming messages are dispatched by reflection to a method named handle_ plus the first message
 * argument.
 */
package com.sun.jck.lib;

import com.sun.javatest.util.WriterStream;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javasoft.sqe.javatest.Status;
import javasoft.sqe.javatest.Test;

public class DistributedTest implements Test {
    
    public static class Fault extends Exception {
	public Fault(String s) {
	    super(s);
	}
    }
    
    protected DistributedTest() {
    }
    
    protected DistributedTest(String name) {
	this.name = name;
    }
    
    public Status run(String[] args, PrintWriter log, PrintWriter ref) {
	this.log = log;
	this.ref = ref;
	
	try {
	    decodeAllArgs(args);
	    // The client is built only after decoding, so msgSwitchAddr is already set; its callbacks
	    // route incoming messages and client errors back into this test.
	    msgClient = new MessageClient(name, msgSwitchAddr) {
		public void handleMessage(String from, String[] args) {
		    DistributedTest.this.handleMessage(from, args);
		}
		public void handleException(Exception e) {
		    DistributedTest.this.handleException(I18n.getString("msg.client.problem"), e);
		}
	    };
	    
	    Status goStatus = go();
	    // A tie in type returns the go status, since the comparison is >=.
	    return ((goStatus.getType() >= msgStatus.getType()) ? goStatus : msgStatus);
	} catch (IOException e) {
	    printStackTrace(e);
	    return Status.error(I18n.getString("msg.client.cant.start", e));
	} catch (Fault e) {
	    return Status.error(e.getMessage());
	}
    }
    
    protected Status go() {
	msgClient.run();
	return Status.passed("OK");
    }
    
    protected final void decodeAllArgs(String[] args) throws Fault {
	for (int i = 0; i < args.length; ) {
	    // Each decodeArg call reports how many elements it used; zero means the argument was not
	    // recognized, and decoding stops with a Fault.
	    int elementsConsumed = decodeArg(args, i);
	    if (elementsConsumed == 0)
		throw new Fault(I18n.getString("recognize.arg.error", args[i]));
	    i += elementsConsumed;
	}
    }
    
    protected int decodeArg(String[] args, int index) throws Fault {
	// Consumes the flag and its value: for "-msgSwitch X" it returns 2, so decoding resumes after
	// X; a trailing flag with no value is a Fault.
	if (args[index].equals("-msgSwitch")) {
	    if (index+1 < args.length) {
		msgSwitchAddr = args[++index];
		return 2;
	    } else
		throw new Fault(I18n.getString("msgswitch.no.value"));
	}
	
	return 0;
    }
    
    public void broadcast(String[] args) throws IOException {
	msgClient.broadcast(args);
    }
    
    public void send(String name, String[] args) throws IOException {
	msgClient.send(name, args);
    }
    
    public String getName() {
	return name;
    }
    
    public void setName(String name) {
	if (name == null) throw new NullPointerException();
	// The name can be assigned only once; a second call fails even with the same value.
	if (this.name != null) throw new IllegalStateException(I18n.getString("already.named.exception"));
	this.name = name;
    }
    
    public void handleMessages() throws InterruptedException {
	msgClient.start();
    }
    
    void handleMessage(String from, String[] args) {
	try {
	    // getDeclaredMethod finds only methods declared in the runtime class itself, not inherited
	    // ones; a message {"ping", "a"} invokes handle_ping(from, {"a"}).
	    Method m = getClass().getDeclaredMethod("handle_" + args[0], handleXXXArgs);
	    String[] restOfArgs = new String[args.length-1];
	    System.arraycopy(args, 1, restOfArgs, 0, restOfArgs.length);
	    Status s = (Status)m.invoke(this, from, restOfArgs);
	    // A handler returning null leaves the message status unchanged.
	    if (s != null)
		setMsgStatus(s);
	} catch (IllegalAccessException e) {
	    handleException(I18n.getString("msg.handling.noaccess", args[0]), e);
	} catch (InvocationTargetException e) {
	    Throwable et = e.getTargetException();
	    // A Fault thrown by a handler marks the test failed rather than errored.
	    if (et instanceof Fault) {
		setMsgStatus(Status.failed(et.getMessage()));
	    } else {
		handleException(I18n.getString("msg.handling.exception", args[0]), et);
	    }
	} catch (NoSuchMethodException e) {
	    handleUnknownMessage(from, args);
	}
    }
    
    protected void handleUnknownMessage(String from, String[] args) {
	log.println(I18n.getString("msg.unknown", args[0]));
	setMsgStatus(Status.error(I18n.getString("msg.unknown", args[0])));
    }
    
    protected void printStackTrace(Throwable t) {
	PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
	t.printStackTrace(ps);
	ps.close();
    }
    
    private void setMsgStatus(Status s) {
	// Keeps the highest-typed status seen; a later status of equal or lower type never replaces
	// it.
	if (s.getType() > msgStatus.getType())
	    msgStatus = s;
    }
    
    private void handleException(String s, Throwable t) {
	log.println(s);
	printStackTrace(t);
	setMsgStatus(Status.error(s));
    }
	
    private String name;
    private String msgSwitchAddr;
    private MessageClient msgClient;
    protected PrintWriter log;
    protected PrintWriter ref;
    private Status msgStatus = Status.passed("OK");
    
    /**
     * Signature every handle_ method must have: the sender name and the remaining message
     * arguments.
     */
    private static final Class[] handleXXXArgs = new Class[] {String.class, String[].class};
}
