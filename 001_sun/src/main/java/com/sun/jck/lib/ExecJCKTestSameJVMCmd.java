package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.util.DirectoryClassLoader;
import com.sun.javatest.util.WriterStream;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javasoft.sqe.javatest.Test;

/**
 * This utility class provides a Command interface to test which implements one
 * of the following interfaces:
 * <ul>
 * <li>{@link javasoft.sqe.javatest.Test Test} -- new
 * (JavaTest 2.x) interface
 * <li>{@link javasoft.sqe.harness.Test Test} -- old
 * (JCK 3.0) interface
 * <li>{@link #run} method with predefined signature
 * </ul>
 * All those descriptions could be used interchangeably.
 * This utility provides additional control over classloader used
 * for class loading, including directory to load classes from and
 * run garbage collection after the test has been executed.  
 *
 */

public class ExecJCKTestSameJVMCmd extends Command
{
        /**
         * The entry point for the ExecJCKTestSameJVMCmd utility.
         * It sets output and error stream to system streams.
         * @param args  the arguments of the utility
         */
        public static void main(String[] args) {
                // Both writers are flushed before s.exit() so buffered log and reference output is
                // not lost when the utility ends.
                Command c = new ExecJCKTestSameJVMCmd(); 
		PrintWriter log = new PrintWriter(new OutputStreamWriter(System.err));
		PrintWriter ref = new PrintWriter(new OutputStreamWriter(System.out));
		Status s = c.run(args, log, ref);
		log.flush();
		ref.flush();
                s.exit();
        }


        /**
         * The ExecJCKTestSameJVMCmd command-line utility runs java programs
         * in the same VM in which the harness was started.
         * Arguments are:
         * <OL>
         * <LI>[loadDir <i>dir</i>]:  directory where classes, referenced by the test,
         *                           should be searched for.
         *                           In absense of this option the classes are searched in
         *                           the same parent classloader, which was used for loading
         *                           the utility.
         * <LI>[repeat <i>times</i>>1]:  number of times to repeat executing of the test
         *                           If not set, test is executed only once
         * <LI>[finalizeWhenDone] : If this option is set, the ExecJCKTestSameJVM
         *                          command runs finalization and garbage
         *                          collection after it has finished executing
         *                          the test.
         * <LI><i>className</i> : full name of class to be tested
         * <LI><i>args</i> : arguments passed to the tested class
         * </OL>
         *
         *
         * The <i>className</i> doesn't have to implement {@link
         * javasoft.sqe.javatest.Test Test} or {@link
         * javasoft.sqe.harness.Test Test} interfaces.  It is enough for
         * a class to have a static run method with an appropriate
         * signature.
         * In case when test implements {@link javasoft.sqe.javatest.Test Test}
         * and uses the {@link javasoft.sqe.javatest.Status Status} class,
         * it implicitly converts vendor's status into vendor-independent one. 
         * @param args  the arguments to the utility
         * @param log   the PrintWriter for utility messages and test log
         * @param ref   the PrintWriter for utility messages and test reference
         *              messages
         * @return      the status of the operation (according to the {@link
         *              javasoft.sqe.javatest.Status Status} class) with the
         *              following meaning of status reasons:
         *              <DL>
         *              <DT>Status.failed
         *              <DD>run method has returned
         *                  {@link javasoft.sqe.javatest.Status#failed(String) Status.failed(String)}
         *              <DT>Status.passed
         *              <DD>run method has returned
         *                  {@link javasoft.sqe.javatest.Status#passed(String) Status.passed(String)}
         *              <DT>Status.error
         *              <DD>some error occurred during execution of utility or
         *                  run method has returned
         *                  {@link javasoft.sqe.javatest.Status#error(String) Status.error(String)}
         *              </DL>
         */
        public Status run(String[] args, PrintWriter log, PrintWriter ref) {
                int  repeat = 1;
                boolean finalizeWhenDone = false;
                String className = null;
                String[] executeArgs = new String[0];
                // When this is null and -loadDir is not given, the class is loaded with
                // Class.forName.
                ClassLoader classLoader = getClassLoader();
                
                // process options
                int i;
                // Options are read only while arguments start with "-", and they match
                // case-insensitively. The first other argument is the class name, and everything
                // after it goes to the test unchanged, dashes included. { "-repeat", "3", "pkg.T",
                // "-v" } runs pkg.T three times with { "-v" }. An unknown option, or -loadDir or
                // -repeat as the last argument, throws Error instead of returning a status.
                for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
                         if ("-loadDir".equalsIgnoreCase(args[i]) && ((i + 1) < args.length))
                                classLoader = new DirectoryClassLoader(new File(args[++i]));
                         else if ("-repeat".equalsIgnoreCase(args[i]) && ((i + 1) < args.length))
                                try {
                                        i++;
                                        // The count must be an integer of at least 1. Zero,
                                        // negatives and non-numbers give an error status.
                                        repeat = Integer.parseInt(args[i]);
                                        if (repeat < 1)
                                                return Status.error(I18n.getString("incorrect.repetitions.number", String.valueOf(repeat)) );
                                } catch(NumberFormatException e) { return Status.error(I18n.getString("incorrect.repetitions.number", args[i]) ); }
                         else if ("-finalizeWhenDone".equalsIgnoreCase(args[i]))
                                finalizeWhenDone = true;
                         else throw new Error(I18n.getString("argument.not.recognized", this.getClass().getName(), args[i]) );
                }
                

                // Extract class name from arguments
                if (i < args.length) {
                        className = args[i];
                        // Copy any arguments we have for the new class
                        ++i;
                        // With nothing after the class name, executeArgs stays an empty array,
                        // never null.
                        if (i < args.length) {
                                executeArgs = new String[args.length - i];
                                System.arraycopy(args, i, executeArgs, 0, executeArgs.length);
                        }
                        
                        
                        // The finally block runs on every return below, so -finalizeWhenDone also
                        // applies when loading or running fails.
                        try {

                                /***************************************************************
                                 * First step: load class according to a specified loading method
                                 ***************************************************************/
                                Class c;
                                // Missing classes and verification or linkage errors count as test
                                // failures. Anything else is logged with a stack trace and is an
                                // error. VerifyError is caught before LinkageError, its
                                // superclass, so it keeps its own message.
                                try {
                                        if (classLoader == null) {
                                                c = Class.forName(className);
                                        }
                                        else
                                                c = classLoader.loadClass(className);
                                } catch(ClassNotFoundException e) {
                                        return Status.failed(I18n.getString("cant.load.test", e) );
                                } catch(VerifyError e) {
                                        return Status.failed(I18n.getString("class.load.verification.error", className, e) );
                                } catch(LinkageError e) {
                                        return Status.failed(I18n.getString("class.load.linking.error", className, e) );
                                } catch(ThreadDeath e) {
                                        // ThreadDeath is rethrown so a stopped thread is not
                                        // turned into a status by the catch-all below.
                                        // fillInStackTrace resets its trace to this point.
                                        throw (ThreadDeath)e.fillInStackTrace();
                                } catch(Throwable e) {
                                        // Labels the throwable for the message as an Exception, an
                                        // Error, or another Throwable.
                                        String t = (e instanceof Exception?"exception":(e instanceof Error?"error":"throwable"));
                                        PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
                                        e.printStackTrace(ps);
                                        ps.close();
                                        return Status.error(I18n.getString("class.load.unexpected.error", t, className, e) );
                                }


                                /*********************************************
                                 * Second step: execute class according to some
                                 * method that was detected
                                 *********************************************/
                                Status prevStatus = null;
                                // Interface-based tests get a fresh instance on each pass. All
                                // passes must return the same status type. With -repeat 3, the
                                // sequence passed, passed, failed gives an error naming iteration
                                // 3. An error stops the loop at once; otherwise the last status is
                                // returned.
                                for (int j = 0; j < repeat; j++) {
                                        if (repeat > 1)
                                                log.println("iteration: " + (j+1));
                                        Status currStatus;
                                        // The JavaTest 2.x interface is checked first, so a class
                                        // implementing both interfaces runs as a 2.x test. A class
                                        // implementing neither needs a public static run(String[],
                                        // PrintStream).
                                        if (Test.class.isAssignableFrom(c))
                                                // is it a JavaTest 2.x test?
                                                currStatus = executeStandardTest(c, executeArgs, log, ref);
                                        else if (javasoft.sqe.harness.Test.class.isAssignableFrom(c))
                                                // is it a JCK 3.x test?
                                                currStatus = executeOldTest(c, executeArgs, log, ref);
                                        else
                                                // is a class with a static entry point run(String[],PrintStream)?
                                                currStatus = executeSimpleTest(c, executeArgs, log);

                                        if (repeat > 1)
                                                log.println("   " + currStatus);

                                        // now compare with previous status
                                        if (prevStatus != null && currStatus.getType() != prevStatus.getType())
                                                // return error if statuses differ
                                                currStatus = Status.error(I18n.getString("return.status.changed", String.valueOf(j+1)) );
                                        if (currStatus.isError())
                                                return currStatus;
                                        prevStatus = currStatus;
                                }
                                
                                // repeat is at least 1, so at least one pass has run and
                                // prevStatus is set.
                                return prevStatus;
                        } finally {
                                // Third step: finalize current classloader if asked
                                if (finalizeWhenDone) {
                                        // Drops this method's reference to the loader before
                                        // requesting garbage collection and finalization. Neither
                                        // call guarantees that anything is collected.
                                        classLoader = null;
                                        System.gc();
                                        System.runFinalization();
                                }
                        }
                }
                else
                        return Status.failed(I18n.getString("executeclass.not.specified") );
        }


        /**
         * Run a test which implements the javasoft.sqe.javatest.Test interface
         */
        private Status executeStandardTest(Class c, String[] executeArgs, PrintWriter log, PrintWriter ref) {
                Test t;
                try {
                        // Class.newInstance needs an accessible no-argument constructor. It passes
                        // on whatever the constructor throws, checked exceptions included, and
                        // those reach the catch-all below.
                        t = (Test) c.newInstance();
                }
                catch (ClassCastException e) {
                        return Status.error(I18n.getString("interface.not.found") );
                }
                catch (InstantiationException e) {
                        return Status.error(I18n.getString("test.instantiate.error", e) );
                }
                catch (IllegalAccessException e) {
                        return Status.error(I18n.getString("test.illegal.access", e) );
                }
                catch (ThreadDeath e) {
                        throw (ThreadDeath)e.fillInStackTrace();
		}
		catch (VerifyError e) {
			return Status.failed(I18n.getString("class.instantiate.verification.error", c.getName(), e) );
		}
		catch (LinkageError e) {
			return Status.failed(I18n.getString("class.instantiate.linking.error", c.getName(), e) );
		}
                catch (Throwable e) {
                        String tt = (e instanceof Exception?"exception":(e instanceof Error?"error":"throwable"));
                        PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
                        e.printStackTrace(ps);
                        ps.close();
                        return Status.error(I18n.getString("class.instantiate.unexpected.error", tt, c.getName(), e) );
                }
                        
                // Failures thrown by the test's run follow the same rule as loading: verification
                // and linkage errors fail the test, and anything else is an error with a stack
                // trace.
                try {
			javasoft.sqe.javatest.Status s = t.run(executeArgs, log, ref);
			// Only type and reason are carried over. The type number is passed as is, so both
			// Status classes must number their types alike.
			return new Status(s.getType(), s.getReason());
                }
                catch (ThreadDeath e) {
                        throw (ThreadDeath)e.fillInStackTrace();
		}
		catch (VerifyError e) {
			return Status.failed(I18n.getString("class.execute.verification.error", c.getName(), e) );
		}
		catch (LinkageError e) {
			return Status.failed(I18n.getString("class.execute.linking.error", c.getName(), e) );
		}
                catch (Throwable e) {
                        String tt = (e instanceof Exception?"exception":(e instanceof Error?"error":"throwable"));
                        PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
                        e.printStackTrace(ps);
                        ps.close();
                        return Status.error(I18n.getString("class.execute.unexpected.error", tt, c.getName(), e) );
                }
        }


        /**
         * Run a test which implements the javasoft.sqe.harness.Test interface
         */
        private Status executeOldTest(Class c, String[] executeArgs, PrintWriter log, PrintWriter ref) {
                // Unlike executeStandardTest, verification and linkage errors here, whether during
                // instantiation or the run, fall into the catch-all and give an error, not a
                // failure.
                javasoft.sqe.harness.Test t;
                try {
                        t = (javasoft.sqe.harness.Test) c.newInstance();
                }
                catch (ClassCastException e) {
                        return Status.error(I18n.getString("interface.not.found") );
                }
                catch (InstantiationException e) {
                        return Status.error(I18n.getString("test.instantiate.error", e) );
                }
                catch (IllegalAccessException e) {
                        return Status.error(I18n.getString("test.illegal.access", e) );
                }
                catch (ThreadDeath e) {
                        throw (ThreadDeath)e.fillInStackTrace();
                }
                catch (Throwable e) {
                        String tt = (e instanceof Exception?"exception":(e instanceof Error?"error":"throwable"));
                        PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
                        e.printStackTrace(ps);
                        ps.close();
                        return Status.error(I18n.getString("class.instantiate.unexpected.error", tt, c.getName(), e) );
                }

                try {
                        // The old interface takes PrintStreams, so log and ref are wrapped.
                        javasoft.sqe.harness.Status s = t.run(executeArgs, Deprecated.createPrintStream(new WriterStream(log)),
                                                        Deprecated.createPrintStream(new WriterStream(ref)));
                        return new Status(s.getType(), s.getReason());
                }
                catch (ThreadDeath e) {
                        throw (ThreadDeath)e.fillInStackTrace();
                }
                catch (Throwable e) {
                        String tt = (e instanceof Exception?"exception":(e instanceof Error?"error":"throwable"));
                        PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
                        e.printStackTrace(ps);
                        ps.close();
                        return Status.error(I18n.getString("class.execute.unexpected.error", tt, c.getName(), e) );
                }
        }


        /**
         * Run a test which either implements none of those interfaces or
         * which reimplements testing interfaces, but the interfaces have
         * different hierarchy of the distributed java lib which is used
         * in the testsuite.
         */
        private Status executeSimpleTest(Class c, String[] executeArgs, PrintWriter log) {
                Method runMethod;
                try {
                        Class[] runParamTypes = new Class[] { String[].class, PrintStream.class };
			c.getDeclaredMethods();
                        // getMethod finds only public methods, inherited ones included, with
                        // exactly these parameter types.
                        runMethod = c.getMethod("run", runParamTypes);
                }
                catch (NoSuchMethodError e) {
                        return Status.failed(I18n.getString("method.not.found", "run", e) );
                }
                catch (NoSuchMethodException e) {
                        return Status.failed(I18n.getString("method.not.found", "run", e) );
                }

                try {
                        Object[] runArgs = new Object[] { executeArgs, Deprecated.createPrintStream(new WriterStream(log)) };
                        // assert: static method
                        Object result = runMethod.invoke(null, runArgs);  
                        // invoke boxes an int result, so run must return int or Integer. 0 passes,
                        // 2 fails, and any other code fails with the code in the reason. A null
                        // result throws NullPointerException here and ends as an error.
                        switch ( ((Integer)result).intValue() ) {
                        case 0:
                                return Status.passed(""); // $NON-NLS-1
                        case 2:
                                return Status.failed(""); // $NON-NLS-1
                        default:
                                return Status.failed(I18n.getString("unexpected.exit.code", result) );
                        }
                }
                catch (ClassCastException e) {
                        // Only a non-integer result reaches here. A ClassCastException thrown
                        // inside run arrives wrapped in InvocationTargetException.
                        return Status.failed(I18n.getString("method.noninteger.result", "run") );
		}
		catch (IllegalAccessException e) {
			return Status.failed(I18n.getString("test.illegal.access", e) );
		}
		catch (InvocationTargetException e) {
			// An exception from run itself is a test failure, not an error, and the cause's own
			// stack trace is logged.
			PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
			e.getTargetException().printStackTrace(ps);
			ps.close();
			return Status.failed(I18n.getString("method.thrown.exception", "run", e) );
		}
                catch (ThreadDeath e) {
                        throw (ThreadDeath)e.fillInStackTrace();
                }
                catch (Throwable e) {
                        String tt = (e instanceof Exception?"exception":(e instanceof Error?"error":"throwable"));
                        PrintStream ps = Deprecated.createPrintStream(new WriterStream(log));
                        e.printStackTrace(ps);
                        ps.close();
                        return Status.error(I18n.getString("class.execute.unexpected.error", tt, c.getName(), e) );
                }
        }
}
