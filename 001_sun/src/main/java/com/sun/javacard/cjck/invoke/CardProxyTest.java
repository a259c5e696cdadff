/*
 * Runs a card test script as a JavaTest Command, against one or both card interfaces. run parses
 * the arguments and reads the library config files and then the main config file
 * (instantiateResources). It then builds wrapped contacted and/or contactless card services as the
 * properties enable, and picks a RunMode by name ("convert" or "install"). The mode runs once, or
 * once per interface when both services exist and the arguments ask for it. Once resources are set
 * up, finalizeTest runs in a finally block to power down and stop the services. Log and reference
 * output is buffered in DelayedPrintWriters: it is written out for a result that is not passed and
 * discarded on a pass.
 */
package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CardServiceFactory;
import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class is a root class for running smartcard tests.
 */
public class CardProxyTest extends Command {

    static String VERSION    = "2.2.1";
    static Date   BUILD_DATE = new Date();
    
    /**
     * Property keys read by instantiateCardServices; a missing contacted key counts as enabled,
     * while missing contactless and dual keys count as disabled.
     */
    final static String CONTACTED_SUPPORT="contacted_support";
    final static String CONTACTLESS_SUPPORT="contactless_support";
    final static String DUAL_INTERFACE_SUPPORT="dual_interface_support";

    /**
     * Recreated by each run; buffered text reaches the wrapped writers only through flushData.
     */
    DelayedPrintWriter logWriter, refWriter;
    /**
     * Static counter shared by all instances and used to build log ids, advanced both by the
     * service constructor and by run.
     */
    private static int instance=0;
    private int myInstance;

    private CardProxyArguments args;

    String log_id;
    ConfigFileReader configFile;
    CJCKCardService  cardService;
    String runMode;
    /**
     * Set only by instantiateCardServices; cardService then refers to one of these two.
     */
    private CJCKCardService contactedCardService = null;
    private CJCKCardService contactlessCardService = null;


    public CardProxyTest(){ }

    /**
     * cardService given here is replaced by run once instantiateCardServices completes.
     */
    public CardProxyTest(CJCKCardService aCardService){
	myInstance=++instance;
	cardService=aCardService;
	log_id=I18n.getString("cardproxy.log.id",new Integer(myInstance));
    }

    /**
     * The main method that enable use this program as a script
     *
     * How to set up paramaters see  JavaTest's harness properties
     *
     * @param args a set of parameters
     */
    public static void main(String []args) {
	// The autoflushing base writer is also used directly for the final status line, so that line
	// appears even when the buffered output is discarded.
	PrintWriter log=new PrintWriter(System.out,true);
        DelayedPrintWriter logWriter = new DelayedPrintWriter(log);
        DelayedPrintWriter refWriter = new DelayedPrintWriter(new PrintWriter(System.err));

	logWriter.println( I18n.getString("cardproxy.version.build",VERSION,BUILD_DATE) );
        CardProxyTest test = new CardProxyTest();
        Status status = test.run(args,logWriter, refWriter);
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
        log_id=I18n.getString("cardproxy.log.id",new Integer(instance++));
        log(I18n.getString("run.starting.msg",log_id,VERSION,BUILD_DATE));

        Status status;
        // A setup failure returns here, before the try block, so finalizeTest is not called for
        // it.
        if (!(status=instantiateResources(arguments)).isPassed()) {
            return status;
        }
        log(I18n.getString("java.classpath",System.getProperty("java.class.path")));

        try {
            RunMode mode = createMode( runMode );

            // Dual run: the same mode runs once per interface. The first failing status wins:
            // contacted fails and contactless passes gives the contacted failure. If both pass,
            // the contactless status is returned. The convert mode never takes this path.
            if (contactedCardService!=null && contactlessCardService!=null &&
                    !runMode.equals("convert") && args.isDuplicatedByBothIO()) {
                status = null;

                ref( I18n.getString("contacted.test.started") );
                mode.init(logWriter, refWriter, contactedCardService );
                Status runStatus=mode.run(args,configFile);
                ref( I18n.getString("contacted.test.status",runStatus) );
                ref( I18n.getString("contacted.test.finished") );

                if (!runStatus.isPassed())
                    status = runStatus;

                ref( I18n.getString("contactless.test.started") );
                // The same mode object is re-initialised with the other service before its second
                // run.
                mode.init(logWriter, refWriter, contactlessCardService );
                runStatus=mode.run(args,configFile);
                ref( I18n.getString("contactless.test.status",runStatus) );
                ref( I18n.getString("contactless.test.finished") );

                if (status==null)
                    status = runStatus;
            } else {
                mode.init(logWriter, refWriter, cardService);
                status=mode.run(args,configFile);
            }

        } catch (CardProxyException e) {
            status = Status.failed(I18n.getString("cardservice.exception",e));
        } catch (Throwable t) {
	    // Output is flushed before returning an error; the finally block still runs finalizeTest
	    // before the return completes.
	    t.printStackTrace(logWriter);
            logWriter.flushData();
            refWriter.flushData();
            return  Status.error(I18n.getString("unexpected.exception",t));
        } finally {
            // finalizeTest's own status is ignored here, so a power-down failure does not change
            // the result.
            finalizeTest();
        }
        if (!status.isPassed()) {
            logWriter.flushData();
            refWriter.flushData();
        } else {
            logWriter.resetData();
            refWriter.resetData();
        }
        return status;
    }

    /**
     * Matching is exact and case-sensitive; any other name throws, which run turns into a failed
     * status.
     */
    protected RunMode createMode( String mode ) throws CardProxyException {
        if (mode.equals("convert")) {
            return new ConvertMode();
        } else if (mode.equals("install")) {
            return new InstallMode();
        }
        throw new CardProxyException( I18n.getString("unknown.mode",mode) );
    }

    /**
     * Creates necessary resources that are needed for correct execution
     */
    protected Status instantiateResources(String []args) {
	// Library config files are read first, in enumeration order, then the main config file, all
	// into the same reader.
	try {
	    this.args = new CardProxyArguments(args);
	    configFile = new ConfigFileReader(logWriter, refWriter);
            Enumeration e = this.args.getLibConfigFiles();
            while (e.hasMoreElements()) {
                configFile.read((String)e.nextElement());
            }
            configFile.read(this.args.getConfigFile());
            runMode=this.args.getRunMode();
	    instantiateCardServices();
	    return Status.passed("");
	} catch (CardProxyException e) {
	    // Card-service and config-read problems give error status, while unparsable arguments give
	    // failed status.
	    return Status.error( I18n.getString("cardservice.init.exception",e) );
	} catch (IllegalArgumentException ex) {
            return Status.failed( I18n.getString("can.not.parse.arg",ex) );
        } catch (IOException io) {
            return Status.error( I18n.getString("can.not.read.config",io) );
        }
    }

    protected void instantiateCardServices() throws CardProxyException {
        Properties argProps = args.getProperties();

        // A property enables a feature only when its value is exactly "true". Dual support also
        // needs both interfaces enabled.
        boolean contactedSupport = argProps.getProperty(CONTACTED_SUPPORT,"true").equals("true");
        boolean contactlessSupport = argProps.getProperty(CONTACTLESS_SUPPORT,"false").equals("true");
        boolean dualSupport=contactedSupport && contactlessSupport &&
                argProps.getProperty(DUAL_INTERFACE_SUPPORT,"false").equals("true");


        if (contactedSupport) {
            log( I18n.getString("contacted.init") );
            contactedCardService = new WrapperCardService(getBaseCardService(),1);
        }

        // The contactless service is built only when it will be used: for a dual run outside
        // convert mode, or when it is the only interface. For example, contacted=true and
        // contactless=true without a dual run creates the contacted service only.
        if (contactlessSupport && ((args.isDuplicatedByBothIO() && !runMode.equals("convert")) || !contactedSupport)) {
            log( I18n.getString("contactless.init") );
            // If creating the contactless service throws, the contacted service already started is
            // stopped here. cardService is not yet set at that point, so finalizeTest would not
            // stop it.
            boolean started = false;
            try {
                contactlessCardService = new WrapperCardService(getBaseCardService(),2,dualSupport);
                started = true;
            } finally {
                if (!started && contactedCardService!=null) {
                    contactedCardService.stopTest();
                }
            }
        }

        // Checked after the creation steps, which create nothing when both interfaces are
        // disabled.
        if (!contactedSupport&&!contactlessSupport) {
            throw new CardProxyException( I18n.getString("io.not.supported") );
        }
        // The contacted service is preferred as the primary service when both exist.
        cardService = (contactedCardService!=null) ? contactedCardService : contactlessCardService;
    }

    protected CardService getBaseCardService() throws CardProxyException {
        String name = args.getCardServiceClass();
	String path = args.getClassPath();
        log( I18n.getString("instantiate.cjckcardservice",log_id,name,path) );

        // The class loader supplied by the harness is preferred; the loader from the arguments is
        // used only when the harness gives none.
        ClassLoader loader = getClassLoader();
        if (loader==null) {
            loader = args.getClassLoader();
        }
        
	CardService baseService = CardServiceFactory.getCardService(name,loader);

        log( I18n.getString("init.cjckcardservice",log_id,name) );
	// The service is initialised with its arguments and writers before startTest opens the test in
	// the output directory.
	baseService.init(args.getCardServiceArgs(), logWriter, refWriter);
        baseService.startTest(args.getOutputDir(), args.getNuberOfReset());
	log( I18n.getString("cardservice.workdir.scriptcount",
                            log_id, args.getOutputDir(),new Integer(args.getScriptFileCount())) );
	return baseService;
    }

    /**
     * finalized testing
     */
    Status finalizeTest(){
        // The primary service is powered down and stopped first, then the contactless service if
        // it is a separate object. An exception at any step skips the remaining steps and returns
        // failed.
        try {
            log(I18n.getString("call.powerdown",log_id));
            if (cardService!=null) {
                cardService.powerDown();
                cardService.stopTest();
            }
            if (contactlessCardService!=null && contactlessCardService!=cardService) {
                contactlessCardService.powerDown();
                contactlessCardService.stopTest();
            }
            return Status.passed("");
        } catch (CardProxyException e) {
            return Status.failed(I18n.getString("powerdown.got.exception",e));
        }
    }

    void log(String msg){
	logWriter.println(msg);
    }
    /**
     * Reference messages also go to the log, so the log holds the full record.
     */
    void ref(String msg){
        log(msg);
        refWriter.println(msg);
    }
}
