/*
 * Runs one install-mode test script on a card reached through a pooled terminal, with one rerun
 * allowed after card or terminal failures. main sets up suite services, the card store, the
 * logger's temporary directory and the terminal validator before calling run. run loads the
 * configs and wraps the configured card service in a TerminalCardService bound to a terminal from
 * TerminalsPool. It then executes InstallMode, and finalizeTest deletes installed packages and
 * powers down. State normally moves NOT_STARTED → EXECUTING → COMPLETED. A rerunnable failure
 * moves EXECUTING → WAITING_FOR_RERUN, and a later run that starts in WAITING_FOR_RERUN moves to
 * RERUNNING. Buffered logs are flushed only for results that are not passed and not awaiting
 * rerun.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.JCScript;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardServiceFactory;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.RerunnableException;
import com.sun.javatest.Status;
import com.sun.javatest.TestEnvironment;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TerminalCardService;
import com.sun.tck.bvtool.terminal.TerminalServiceValidator;
import com.sun.tck.bvtool.terminal.TerminalsPool;
import com.sun.tck.jc.javatest.JCTCKTestSuite;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;

/**
 * This class is a root class for running smartcard tests.
 */
public class CardTest{

    public static final int CARD_REPLACEMENT_ATTEMPTS = 3;

    protected DelayedPrintWriter logWriter, refWriter;
    private String log_id;

    private ConfigFileReader configFile;
    private TerminalCardService testCardService;
    /**
     * Drives rerun handling: the signal methods choose between requesting a rerun and rethrowing
     * based on this value.
     */
    private State state = State.NOT_STARTED;
    /**
     * May be null; when present, its timeout is reset each time card services are set up.
     */
    private JCScript script;

    private static final String VERSION    = ("2.2.1 Binary Verification Tool");
    private static final String BUILD_DATE = ("10/08/24");

    /**
     * Static counter shared by all instances; each run takes the next value for its log id.
     */
    private static int instance=0;

    private CardProxyArguments args;


    public enum State {
        NOT_STARTED,
        EXECUTING,
        /**
         * Set when a failure was turned into a RerunnableException; run leaves it in place,
         * discards buffered logs and does not mark the test COMPLETED.
         */
        WAITING_FOR_RERUN,
        RERUNNING,
        COMPLETED;
    }

    public CardTest() {
    	state = State.NOT_STARTED;
    }

    /**
     * rerun=true starts the object in WAITING_FOR_RERUN, so its run asks the pool for a terminal
     * with the rerun flag and moves to RERUNNING.
     */
    public CardTest(boolean rerun, JCScript script) {
    	state = rerun ? State.WAITING_FOR_RERUN : State.NOT_STARTED;
    	this.script = script;
    }

    public void setState(State state) {
    	this.state = state;
    }

    public State getState() {
    	return state;
    }

    /**
     * The main method that enable use this program as a script
     *
     * How to set up paramaters see  JavaTest's harness properties
     *
     * @param args a set of parameters
     */
    public static void main(String []args) {
	PrintWriter log=new PrintWriter(System.out,true);
        DelayedPrintWriter logWriter = new DelayedPrintWriter(log);
        DelayedPrintWriter refWriter = new DelayedPrintWriter(new PrintWriter(System.err));

	logWriter.println( I18n.getString("cardproxy.version.build",VERSION,BUILD_DATE) );
        CardTest test = new CardTest();
        Status status;
        try {
            // What the test suite and its runner set up before a test: the services, the card
            // store (the suite's CardStoreFile, CardStoreFormat, phone given as -D), its logs
            // and card states under <-o>/tmp, and the terminal pool with the suite's card check
            // (the suite root is the folder of -classdir, as the suite gives it).
            JCTCKTestSuite.registerServices();
            // Arguments are parsed here only to find the output and class directories; run parses
            // them again. A parse failure gives failed status through the catch below.
            CardProxyArguments arguments = new CardProxyArguments(args);
            File tmpDir = new File(arguments.getOutputDir(), "tmp");
            // All system properties are passed as the test environment, so card-store settings
            // given as -D options are visible to it.
            JCTCKTestSuite.initCardStore(new TestEnvironment("CardTest", (Map) System.getProperties()), tmpDir);
            BVTDiscoveryUtils.getLogger().setTmpDir(tmpDir);
            TerminalServiceValidator.setWorkingDir(arguments.getOutputDir());
            TerminalServiceValidator.setTSRoot(new File(arguments.getClassDir()).getAbsoluteFile().getParent());
            TerminalsPool.checkState();
            status = test.run(args,logWriter, refWriter);
        } catch (IllegalArgumentException ex) {
            status = Status.failed( I18n.getString("can.not.parse.arg",ex) );
        } catch (Exception ex) {
            // Any other setup exception gives error status carrying only the exception message.
            status = Status.error(ex.getMessage());
        }
        if (status.isPassed()) {
            logWriter.resetData();
            refWriter.resetData();
        } else {
            logWriter.flushData();
            refWriter.flushData();
        }
	log.println( I18n.getString("cardproxy.run.status",status) );
        status.exit();
    }

    /**
     * Entry point for executing scripts.
     *
     * @params arguments A set of parameters
     * @params log   used for looging.
     * @params ref   used for looggin REFER info that it includes in logFile
     * @return state of the execution
     */
    public Status run(String []arguments,PrintWriter log,PrintWriter ref) {
        logWriter = new DelayedPrintWriter(log);
        refWriter = new DelayedPrintWriter(ref);
        // Starts as passed so the cleanup comparison in finally has a value on every path,
        // including exceptions thrown before mode.run.
        Status status=Status.passed("OK");

        try {
            log_id=I18n.getString("cardproxy.log.id",new Integer(instance++));
            log(I18n.getString("run.starting.msg",log_id,VERSION,BUILD_DATE));

            // The mode is always install; no run-mode argument is consulted.
            RunMode mode = new InstallMode();

            log(I18n.getString("java.classpath",System.getProperty("java.class.path")));

            // Returning here still runs the finally block, so finalizeTest runs even for a failed
            // setup.
            if (!(status=instantiateResources(arguments)).isPassed()) {
                return status;
            }

            ref( I18n.getString("contacted.test.started") );
            mode.init(logWriter, refWriter, testCardService );
            // Only NOT_STARTED and WAITING_FOR_RERUN change here. Any other starting state is
            // kept, which changes how the signal methods below react.
            if(state == State.NOT_STARTED) {
            	setState(State.EXECUTING);
            } else if (state == State.WAITING_FOR_RERUN) {
            	setState(State.RERUNNING);
            }

            // FatalException, CardSystemException and OutOfMemoryError go to the signal methods.
            // They throw in the EXECUTING and RERUNNING states, so the outer handlers set the
            // status instead of mode.run.
            try {
            	status=mode.run(args,configFile);
            } catch (FatalException ex) {
            	signalFatalException(ex);
            } catch (CardSystemException ex) {
            	signalRerunnableFailure(ex);
            } catch (OutOfMemoryError ex) {
            	signalRerunnableFailure(ex);
            }
            ref( I18n.getString("contacted.test.status",status) );
            ref( I18n.getString("contacted.test.finished") );
        } catch (RerunnableException ex) {
        	// A requested rerun is reported as failed; state is already WAITING_FOR_RERUN at this
        	// point.
        	status = Status.failed(ex.getMessage());
        } catch (CardProxyException e) {
            status = Status.failed(I18n.getString("cardservice.exception",e));
        } catch (Throwable t) { // causes Test.error status
        	// Also catches original exceptions rethrown by the signal methods, which yield error
        	// status rather than a rerun.
        	t.printStackTrace(logWriter);
            BVTDiscoveryUtils.getLogger().logException("card-test", t);
            logWriter.flushData();
            refWriter.flushData();
            status = Status.error(I18n.getString("unexpected.exception",t));
        } finally {
            Status cleanupStatus = finalizeTest();
            // Cleanup status replaces only a passing result. For example, a pass followed by a
            // failed power-down returns failed, while a failing test keeps its own status.
            if (status.isPassed() && !cleanupStatus.isPassed()) {
                status = cleanupStatus;
            }
        }
        // A failure that will be rerun discards its buffered logs; other failures write them out.
        if (!status.isPassed() && state != State.WAITING_FOR_RERUN) {
            logWriter.flushData();
            refWriter.flushData();
        } else {
            logWriter.resetData();
            refWriter.resetData();
        }
        if (state !=  State.WAITING_FOR_RERUN) {
        	setState(State.COMPLETED);
        }
        // The terminal is released to the pool once the result is settled, whether or not the test
        // passed.
        if (testCardService != null && testCardService.getCardTerminal() != null) {
            testCardService.releaseTerminal();
        }
        return status;
    }

    /**
     * Take remediations for crashed card
     * 1. set terminal into replacement required mode if it can not be validated
     * 2. tell runner to rerun failed test, or rethrow if it is already a rerun
     */
    private void signalRerunnableFailure(Throwable ex) throws Throwable{
    	// A terminal that fails validation is marked REPLACEMENT_REQUIRED and the original
    	// exception is rethrown, so there is no rerun. A valid terminal on the first execution is
    	// marked RECOVERED and a RerunnableException asks for a rerun. A valid terminal during a
    	// rerun is marked VERIFIED and the exception is rethrown. In other states the method
    	// returns without throwing.
    	System.out.println("Exception: " + ex + " was caught while executing test");
    	StatefulCardTerminal terminal = testCardService.getCardTerminal();
    	if (TerminalsPool.validateTerminal(terminal) == false) {
        	terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
            throw ex;
    	}
		if (state == State.EXECUTING) {
			setState(State.WAITING_FOR_RERUN);
	    	terminal.setState(StatefulCardTerminal.State.RECOVERED);
    		throw new RerunnableException(ex.getMessage());
    	}
		if (state == State.RERUNNING) {
			terminal.setState(StatefulCardTerminal.State.VERIFIED);
            throw ex;
		}

    }

    private void signalFatalException(Throwable ex) throws RerunnableException, Throwable {
    	// CAD scope marks the terminal INVALID and Card scope marks it REPLACEMENT_REQUIRED.
    	// Either one requests a rerun only on the first execution; otherwise, and for any other
    	// scope, the original exception is rethrown unchanged.
    	if (((FatalException)ex).getScope() == FatalException.Scope.CAD) {
    		testCardService.setState(StatefulCardTerminal.State.INVALID);
	    	if (state == State.EXECUTING) {
	    		setState(State.WAITING_FOR_RERUN);
				throw new RerunnableException(ex.getMessage());
	    	}
    	} else if (((FatalException)ex).getScope() == FatalException.Scope.Card) {
    		testCardService.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
	    	if (state == State.EXECUTING) {
	    		setState(State.WAITING_FOR_RERUN);
				throw new RerunnableException(ex.getMessage());
	    	}
    	}
        throw ex;
    }


    /**
     * Creates necessary resources that are needed for correct execution
     */
    protected Status instantiateResources(String []args) throws CardSystemException {
	// Only argument parsing and config reading are caught and logged here. Exceptions from
	// building card services propagate to run.
	try {
	    this.args = new CardProxyArguments(args);
	    configFile = new ConfigFileReader(logWriter, refWriter);
            Enumeration e = this.args.getLibConfigFiles();
            while (e.hasMoreElements()) {
                configFile.read((String)e.nextElement());
            }
            configFile.read(this.args.getConfigFile());
	    instantiateCardServices();
	    return Status.passed("");
	} catch (IllegalArgumentException ex) {
	    BVTDiscoveryUtils.getLogger().logException("card-test", ex);
            return Status.failed( I18n.getString("can.not.parse.arg",ex) );
        } catch (IOException io) {
            BVTDiscoveryUtils.getLogger().logException("card-test", io);
            return Status.error( I18n.getString("can.not.read.config",io) );
        }
    }

    protected void instantiateCardServices() throws CardSystemException  {
    	String name = args.getCardServiceClass();
    	// The service name is used only for logging in this method.
    	testCardService = createTerminalCardService();
        // A separate validation service is created once per process and handed to the validator
        // along with the card-service arguments.
        if (TerminalServiceValidator.isInitialized() == false) {
        	TerminalCardService validationCardService = createTerminalCardService();
            TerminalServiceValidator.setValidationService(validationCardService, args.getCardServiceArgs());
        }

        boolean isRerun = (state == State.WAITING_FOR_RERUN);
    	// The rerun flag is passed to the pool when picking a terminal.
    	StatefulCardTerminal terminal = TerminalsPool.getTerminal(isRerun);

    	// The terminal must be bound before startTest below, which works through it.
    	testCardService.setCardTerminal(terminal);

    	if (script != null) {
    		script.resetTimeout();
    	}
        log( I18n.getString("init.cjckcardservice",log_id,name) );
        testCardService.startTest(args.getOutputDir(), args.getNuberOfReset());
	log( I18n.getString("cardservice.workdir.scriptcount",
                            log_id, args.getOutputDir(),new Integer(args.getScriptFileCount())) );
    }

    protected TerminalCardService createTerminalCardService() throws CardProxyException {
    	String name = args.getCardServiceClass();
    	String path = args.getClassPath();
        log( I18n.getString("instantiate.cjckcardservice",log_id,name,path) );

    	// Each call builds a fresh underlying card service, wraps it, and initialises it with the
    	// card-service arguments and this test's buffered writers.
    	CJCKCardService baseService = new WrapperCardService(CardServiceFactory.getCardService(name),1);
    	TerminalCardService cardService = new TerminalCardService(baseService);
    	cardService.init(args.getCardServiceArgs(), logWriter, refWriter);
    	return cardService;
    }

    /**
     * finalized testing
     */
    Status finalizeTest(){
    	if (testCardService == null || testCardService.getCardTerminal() == null) {
    		// Without a card service or a terminal, no cleanup is attempted.
    		return Status.failed( "null.base.service" );
    	}
        try {
            // Installed packages are removed before power-down. An exception from any step skips
            // the rest and returns failed.
            testCardService.deleteInstalledPackages();
            log(I18n.getString("call.powerdown",log_id));
            if (testCardService!=null) {
            	testCardService.powerDown();
            	testCardService.stopTest();
            }
            return Status.passed("");
        } catch (CardProxyException e) {
            return Status.failed(I18n.getString("powerdown.got.exception",e));
        }
    }

    void log(String msg){
    	logWriter.println(msg);
    }

    void ref(String msg){
        // Reference messages are copied to the log too, so the log keeps the full record.
        log(msg);
        refWriter.println(msg);
    }
}
