package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.JCScript;
import com.sun.javacard.cjck.userinterface.BinaryToolService;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CardServiceFactory;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FrameworkException;
import com.sun.javatest.Status;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Over all management of its type execution including
 * instantiations and creation of all necessary resources.
 */
public class CardTest {
    // The number of card verification attempts
    public static final int CARD_REPLACEMENT_ATTEMPTS = 3;

    protected DelayedPrintWriter logWriter;
    protected DelayedPrintWriter refWriter;
    private String log_id; // Identification of this RunMode for log messages
    private ConfigFileReader configFile; // The configuration file reader for this CardTest
    private CJCKCardService cardService; // The cardService wrapper to give to the RunMode
    private BinaryToolService baseService; // The original card service
    public enum State { NOT_STARTED, EXECUTING, WAITING_FOR_RERUN,
            RERUNNING, COMPLETED };
    private State state;
    private JCScript script;

    // The version number for this execution mode
    private static final String VERSION = "2.2.1 Binary Verification Tool";
    private static final String BUILD_DATE = "%E%";
    // the instance number
    private static int instance = 0;

    private CardProxyArguments args;

    public CardTest() {
        state = State.NOT_STARTED;
    }

    public CardTest(boolean rerun, JCScript script) {
        // A rerun test starts in WAITING_FOR_RERUN, so run moves it to RERUNNING instead of
        // EXECUTING.
        state = (rerun) ? State.WAITING_FOR_RERUN : State.NOT_STARTED;
        this.script = script;
    }

    public void setState(State state) {
        this.state = state;

        System.out.println("Test state set to " + state);
    }

    public State getState() {
        return state;
    }

    /**
     * don't use
     */
    public static void main(String[] args) {
        PrintWriter log = new PrintWriter(System.out, true);

        DelayedPrintWriter logWriter = new DelayedPrintWriter(log);
        DelayedPrintWriter refWriter  = new DelayedPrintWriter(new PrintWriter(System.err));

        logWriter.println(I18n.getString("cardproxy.version.build",
                        VERSION, BUILD_DATE));

        CardTest test = new CardTest();
        Status status = test.run(args, logWriter, refWriter);

        // On a pass the buffered writers get resetData, otherwise flushData.
        if (status.isPassed()) {
            logWriter.resetData();
            refWriter.resetData();
        } else {
            logWriter.flushData();
            refWriter.flushData();
        }
        log.println(I18n.getString("cardproxy.run.status", status));
        status.exit();
    }

    /**
     * Overall management of the CardTest creation and execution.
     * Creates all resources in the context of its job including the hardware
     * and decides whether there should be a re-run or not.
     */
    public Status run(String[] arguments, PrintWriter log, PrintWriter ref) {
        logWriter = new DelayedPrintWriter(log);
        refWriter  = new DelayedPrintWriter(ref);

        log_id = I18n.getString("cardproxy.log.id", new Integer(instance++));
        log(I18n.getString("run.starting.msg", log_id,
                        VERSION, BUILD_DATE));

        // A set-up that fails after the pooled service was taken still cleans up and frees its
        // terminal before returning.
        Status status = instantiateResources(arguments);
        if (!status.isPassed()) {
            if (baseService != null) {
                finalizeTest();
                baseService.releaseTerminal();
            }
            return status;
        }

        log(I18n.getString("java.classpath",
                        System.getProperty("java.class.path")));

        try {
            // Create a runnable
            RunMode mode = new InstallMode();

            ref(I18n.getString("contacted.test.started"));
            mode.init(logWriter, refWriter, cardService);

            // Only these two transitions happen here; any other state is left as it is.
            if (state == State.NOT_STARTED) {
                setState(State.EXECUTING); // Change the test state for the first run
            } else if (state == State.WAITING_FOR_RERUN) {
                setState(State.RERUNNING);
            }

            // Run the test within try-catch to support re-run or error cases
            try {
                System.out.println("Before run: CardService state: " + baseService.getState()
                    + ", Test state: " + state);
                // signalRerunnableFailure always rethrows, so on these errors control jumps to the
                // outer catch blocks and the status lines below are skipped.
                status = mode.run(args, configFile);
            } catch(FrameworkException ex) {
                signalRerunnableFailure(ex);
            } catch(DeploymentException ex) {
                signalRerunnableFailure(ex);
            } catch(OutOfMemoryError ex) {
                signalRerunnableFailure(ex);
            }

            ref(I18n.getString("contacted.test.status", status));
            ref(I18n.getString("contacted.test.finished"));
        } catch (CardProxyException e) {
            status = Status.failed(I18n.getString("cardservice.exception", e));
        } catch (Throwable t) {
            t.printStackTrace(logWriter);
            logWriter.flushData();
            refWriter.flushData();
            status = Status.error(I18n.getString("unexpected.exception", t));
        } finally {
            // Always clean up resources after the run
            Status cleanupStatus = finalizeTest();
            if (status.isPassed() && !cleanupStatus.isPassed()) {
                status = cleanupStatus;
            }
        }

        logWriter.flushData();
        refWriter.flushData();

        // A test left waiting for a rerun keeps that state, so its next run becomes RERUNNING.
        if (state != State.WAITING_FOR_RERUN) {
            setState(State.COMPLETED);
        }

        System.out.println("After run: CardService state: "
            + baseService.getState()
            + ", Test result: " + status + ", Test state: " + state);
        // Free the allocated terminal for further use in another tests
        baseService.releaseTerminal();

        return status;
    }

    /**
     * Handles reruns and transitions for both the card service and the test
     *
     * @param ex exception caught during execution of the runnable
     * @throws Throwable the given exception, always rethrown
     */
    private void signalRerunnableFailure(Throwable ex)
            throws Throwable {
        // Set the state as it was during disconnect and initialize
        if (!baseService.validateCardService()) {
            baseService.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
        } else if (state == State.EXECUTING) {
            setState(State.WAITING_FOR_RERUN);
            baseService.setState(StatefulCardTerminal.State.RECOVERED);
        } else if (state == State.RERUNNING) {
            baseService.setState(StatefulCardTerminal.State.VERIFIED);
        }

        // The caught exception is always rethrown, after the state changes above.
        throw ex;
    }

    /**
     * Instantiates resources needed for this CardTest
     */
    protected Status instantiateResources(String[] args) {
        try {
            this.args = new CardProxyArguments(args);
            configFile = new ConfigFileReader(logWriter, refWriter);

            // read library configuration files
            Enumeration e = this.args.getLibConfigFiles();
            while (e.hasMoreElements()) {
                // Library configuration files are read in order, before the test's own
                // configuration file.
                configFile.read((String) e.nextElement());
            }

            // read configuration file passed as TCK command line argument
            configFile.read(this.args.getConfigFile());

            // instantiate cardservice
            instantiateCardServices();

            return Status.passed("");
        } catch (CardSystemException e) {
            return Status.error(I18n.getString("cardservice.init.exception", e));
        } catch (IllegalArgumentException ex) {
            // An unparsable argument yields a failed status, while card or I/O problems yield an
            // error status.
            return Status.failed(I18n.getString("can.not.parse.arg", ex));
        } catch (IOException io) {
            return Status.error(I18n.getString("can.not.read.config", io));
        }
    }

    /**
     * Instantiates the card services
     *
     * @throws CardSystemException
     */
    protected void instantiateCardServices() throws CardSystemException {
        log(I18n.getString("contacted.init"));
        // instantiate cardservice
        cardService = new WrapperCardService(getBaseCardService(), 1);
    }

    protected CardService getBaseCardService() throws CardSystemException {
        CardService realService = null;
        String name = args.getCardServiceClass();
        String path = args.getClassPath();
        log(I18n.getString("instantiate.cjckcardservice", log_id, name, path));
        realService = CardServiceFactory.getCardService(name);
        baseService = CardServicesPool.getCardService(realService,
                                                args.getCardServiceArgs(),
                                                logWriter, refWriter);


        // On a rerun, a recovered card is not reused as is; it must go through replacement first.
        if (state == State.WAITING_FOR_RERUN &&
                baseService.getState() == StatefulCardTerminal.State.RECOVERED){
            baseService.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
        }
        
        // Try CARD_REPLACEMENT_ATTEMPTS times to replace the card
        if (baseService.getState() == StatefulCardTerminal.State.REPLACEMENT_REQUIRED) {
            // This runs at most three times and prompts only while the service is not VERIFIED.
            // The script timeout is cancelled so that time spent waiting on the user is not
            // counted against the test.
            for (int i = 0; i < CARD_REPLACEMENT_ATTEMPTS; i++) {
                if (baseService.getState() != StatefulCardTerminal.State.VERIFIED) {
                    if (script != null) {
                        script.cancelTimeout();
                    }
                    CardServicesPool.requireReplacement(baseService);
                }
            }
        }

        // After the attempts, the card must be VERIFIED or RECOVERED, otherwise the test setup
        // fails.
        if (baseService.getState() != StatefulCardTerminal.State.VERIFIED &&
                baseService.getState() != StatefulCardTerminal.State.RECOVERED) {
            throw new CardProxyException(I18n.getString("card.verification.failed",
                                                                CARD_REPLACEMENT_ATTEMPTS));
        }

        // The timeout is restarted only after the card is confirmed.
        if (script != null) {
            script.resetTimeout();
        }

        log(I18n.getString("init.cjckcardservice", log_id, name));
        baseService.startTest(args.getOutputDir(), args.getNuberOfReset());
        log(I18n.getString("cardservice.workdir.scriptcount", log_id,
                    args.getOutputDir(), new Integer(args.getScriptFileCount())));

        return baseService;
    }

    /**
     * Frees the resources used by the test
     */
    Status finalizeTest() {
        try {
            // Order matters: installed packages are deleted first, then the wrapper is powered
            // down, and the base service is stopped last. cardService is null if the wrapper was
            // never created.
            baseService.deleteInstalledPackages();
            log(I18n.getString("call.powerdown", log_id));
            if (cardService != null) {
                cardService.powerDown();
            }
            baseService.stopTest();
            return Status.passed("");
        } catch (CardProxyException e) {
            return Status.failed(I18n.getString("powerdown.got.exception", e));
        }
    }

    void log(String msg) {
        logWriter.println(msg);
    }

    void ref(String msg) {
        // Reference messages also go to the log.
        log(msg);
        refWriter.println(msg);
    }


}
