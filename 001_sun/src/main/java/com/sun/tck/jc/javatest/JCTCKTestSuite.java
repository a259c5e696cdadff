/*
 * Ties a JavaTest run to the card store and terminal pool. When the harness starts, the service
 * implementations are registered and the card store is configured from the test environment, with
 * a storage directory under the work directory's tmp folder. The terminal pool is then linked to
 * the harness and its observer, and failures are logged and rethrown as Fault. Tests are found
 * from a binary .jtd index when one exists, otherwise by walking HTML test descriptions.
 */
package com.sun.tck.jc.javatest;

import com.sun.javatest.Harness;
import com.sun.javatest.TestEnvironment;
import com.sun.javatest.TestFinder;
import com.sun.javatest.TestRunner;
import com.sun.javatest.TestSuite;
import com.sun.javatest.finder.BinaryTestFinder;
import com.sun.javatest.finder.HTMLTestFinder;
import com.sun.javatest.util.I18NResourceBundle;
import com.sun.tck.bvtool.terminal.CardStore;
import com.sun.tck.bvtool.terminal.TerminalsPool;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.services.DiscoveryService;
import com.sun.tck.jc.javatest.services.LoggingService;

import java.io.File;
import java.util.Map;

/**
 * Test suite that registers the card store and logging services, prepares the
 * card store and terminal pool before a test run, and runs its tests through a
 * {@link QueueTestRunner}.
 */
public class JCTCKTestSuite extends TestSuite {

    public static final String TEST_SUITE = "testSuite";

    /**
     * Loaded lazily by i18n() on first use; i18n() is synchronized so concurrent failures create
     * one bundle.
     */
    private I18NResourceBundle i18n;

    public JCTCKTestSuite(File rootDir, Map info, ClassLoader cl)
            throws Fault {
        super(rootDir, info, cl);
    }

    /**
     * Setup must finish before super.starting. An IllegalArgumentException keeps its message in
     * the Fault, and any other exception is wrapped as unexpected.exception.
     */
    @Override
    public void starting(Harness h) throws Fault {
        registerServices();

        try {
            // use the "tmp" directory in the JT work directory as temp dir
            File tmpDir = h.getResultTable().getWorkDirectory().getFile("tmp");
            BVTDiscoveryUtils.getLogger().setTmpDir(tmpDir);
            // prepare the CardStore
            initCardStore(h.getEnv(), tmpDir);

            // give TerminalsPool a link to the test harness
            TerminalsPool.setTestHarness(h);
        } catch (Fault f) {
            BVTDiscoveryUtils.getLogger().logException(TEST_SUITE, f);
            throw f;
        } catch (IllegalArgumentException idl) {
            BVTDiscoveryUtils.getLogger().logException("testSuite", idl);
            throw new Fault(i18n(), idl.getMessage());

        } catch (Exception e) {
            BVTDiscoveryUtils.getLogger().logException("testSuite", e);
            throw new Fault(i18n(), "unexpected.exception", e);
        }

        // The observer is added only when the pool reports none registered yet.
        if (!TerminalsPool.isObserverRegistered()) {
            h.addObserver(TerminalsPool.getTestRunObserver());
        }
        super.starting(h);
    }

    public static void registerServices() {
        DiscoveryService ds = DiscoveryService.getInstance();
        ds.registerImplementationClass("card-store", CardStore.class);
        ds.registerImplementationClass("logging-service", LoggingService.class);
    }

    /**
     * Creates card-state-storage under tmpDir if it is absent, then sets format, key list and
     * phone before calling init() last.
     */
    public static void initCardStore(TestEnvironment env, File tmpDir) throws Exception {
        CardStore cs = BVTDiscoveryUtils.getCardStore();
        File dir = new File(tmpDir, "card-state-storage");
        dir.mkdirs();
        cs.setStorageDir(dir);
        cs.setFormat(findFormat(env));

        // A failed CardStoreFile lookup prints its stack trace and yields an empty key list;
        // several values are joined with spaces.
        cs.setKeyList(join(lookup(env, "CardStoreFile", true)));
        // The cards hold one phone: the suite's phone, or else its service centre phone.
        String[] phone = lookup(env, "phone", false);
        cs.setPhone(phone.length > 0 ? phone : lookup(env, "ServiceCenterPhone", false));
        cs.init();
    }

    private synchronized I18NResourceBundle i18n() {
        if (i18n == null) {
            i18n = I18NResourceBundle.getBundleForClass(getClass());
        }
        return i18n;
    }

    /**
     * Any lookup failure yields an empty array, with the stack trace printed only when print is
     * true. Callers test the length or join the result.
     */
    private static String[] lookup(TestEnvironment env, String varName, boolean print) {
        try {
            return env.lookup(varName);
        } catch (Exception e) {
            if (print) {
                e.printStackTrace();
            }
        }
        return new String[0];
    }

    /**
     * Example: {"a.txt", "b.txt"} gives "a.txt b.txt"; an empty array gives an empty string.
     */
    private static String join(String[] list) {
        StringBuilder val = new StringBuilder();
        String delim = "";
        for (String s : list) {
            val.append(delim).append(s);
            delim = " ";
        }
        return val.toString();
    }

    /**
     * Only a first value of exactly "short_format" selects SHORT. Any other value selects LONG,
     * and so does a lookup error or an empty result, whose str[0] throws and is caught.
     */
    private static CardStore.Format findFormat(TestEnvironment env) {
        try {
            String[] str = env.lookup("CardStoreFormat");

            if (str[0].equals("short_format")) {
                return CardStore.Format.SHORT;
            } else {
                return CardStore.Format.LONG;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CardStore.Format.LONG; // default
    }

    @Override
    protected TestFinder createTestFinder() throws Fault {
        TestFinder tf = null;

        try {
            File jtdFile;
            // A relative testsuite.jtd path is resolved against the suite root, so "lib/x.jtd"
            // becomes lib/x.jtd under the root. With no entry, the default is tests/testsuite.jtd
            // under the root.
            String jtd = (String) getTestSuiteInfo().get("testsuite.jtd");
            if (jtd != null && jtd.length() != 0) {
                File f = new File(jtd);
                jtdFile = f.isAbsolute() ? f : new File(getRootDir(), f.getPath());
            } else {
                jtdFile = new File(new File(getRootDir(), "tests"), "testsuite.jtd");
            }

            if (jtdFile.exists()) {
                BinaryTestFinder btf = new BinaryTestFinder();
                btf.init(new String[]{"-binary", jtdFile.getPath()}, getTestsDir(), null);
                tf = btf;
            } else {
                // Without the binary index, tests are found by walking the tests directory for
                // HTML descriptions.
                HTMLTestFinder htf = new HTMLTestFinder();
                htf.init(new String[]{"-dirWalk"}, getTestsDir(), null);
                tf = htf;
            }
        } catch (TestFinder.Fault f) {
            f.printStackTrace();
            throw new Fault(i18n(), "unexpected.exception", f);
        }

        return tf;
    }

    /**
     * Each call replaces the runner that QueueTestRunner.getTestRunner returns.
     */
    @Override
    public TestRunner createTestRunner() {
        return QueueTestRunner.createTestRunner();
    }
}
