/*
 * Loads answer maps into JCTCKEnvInterview as the harness would, exports them into an environment
 * map, expands the exported commands with per-test values, and parses the words after the runner
 * class with CardProxyArguments. The tests cover the loadcapfiles and convert modes, an unanswered
 * java_param, and answers that validators reject.
 */
package com.sun.tck.jc.interview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.interview.Interview;
import com.sun.javacard.cjck.invoke.CardProxyArguments;
import com.sun.javatest.TestEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The interview answered as the harness answers it, its export made into the test environment,
 * and the card proxy's arguments parsed from the command it names.
 */
class JCTCKEnvInterviewTest {

    @TempDir
    Path dir;

    /**
     * The mode goes under "product". CLA_BYTE "0x8X" is expected to give a GET RESPONSE CLA of
     * (byte) 128, that is 0x80, and bundle_size 3 a bundle size of 3.
     */
    private Map<String, String> answers(String mode) {
        Map<String, String> a = new HashMap<>();
        a.put("configName", "cfg1");
        a.put("description", "all tests");
        a.put("product", mode);
        a.put("JC_RI_HOME", dir.toString());
        a.put("system_env", "LANG=C");
        a.put("CardStoreFile", dir.resolve("cards.txt").toString());
        a.put("CardServiceClass", "my.CardService");
        a.put("CardProxyOptions", "opt1 opt2");
        a.put("CLA_BYTE", "0x8X");
        a.put("bundle_size", "3");
        return a;
    }

    /**
     * The exported values are written over a copy of the answers, so the map holds both; a
     * validator refusal surfaces as Interview.Fault.
     */
    private Map<String, String> export(Map<String, String> answers) throws Interview.Fault {
        Interview interview = new JCTCKEnvInterview(new Interview(null, null), null);
        interview.load(answers);
        Map<String, String> env = new HashMap<>(answers);
        interview.export(env);
        return env;
    }

    /** The arguments after the named class in a command of the environment. */
    private static CardProxyArguments parse(Map<String, String> values, String command, String cls) throws Exception {
        Map<String, String> all = new HashMap<>(values);
        all.put("test", "/suite/tests/t1.html");
        all.put("testWorkDir", "/work/t1");
        all.put("testSuiteRootDir", "/suite");
        all.put("testExecuteClass", "p.T1Applet");
        all.put("testExecuteArgs", "-M T1.cfg -capfile t1.cap -TestCount 2");
        String[] words = new TestEnvironment("env", all).lookup(command);
        // A missing class name fails with the expanded words shown.
        int at = Arrays.asList(words).indexOf(cls);
        assertTrue(at >= 0, Arrays.toString(words));
        return new CardProxyArguments(Arrays.copyOfRange(words, at + 1, words.length));
    }

    @Test
    void eachModeExportsACommandTheCardProxyParses() throws Exception {
        // install, loadcapfiles and loadclassfiles export the same command but for the mode
        Map<String, String> env = export(answers("loadcapfiles"));
        assertEquals("-install", env.get("ScriptArgs"));
        assertEquals("true", env.get("int_support"));
        assertEquals(System.getProperty("java.home"), env.get("JAVA_HOME"));
        CardProxyArguments args = parse(env, "command.install", "com.sun.javacard.cjck.invoke.CardTest");
        assertEquals("loadcapfiles", args.getRunMode());
        assertEquals("my.CardService", args.getCardServiceClass());
        assertArrayEquals(new String[] {"opt1", "opt2"}, args.getCardServiceArgs());
        assertEquals(3, args.getBundleSize());
        assertEquals((byte) 128, args.getGET_RESPONSE_CLA_BYTE());
        assertEquals("/work/t1", args.getOutputDir());
        assertEquals("p.T1Applet", args.getExecuteClass());
        // Without convert mode there is no convert command at all.
        assertFalse(env.containsKey("command.convert"));

        env = export(answers("convert"));
        // Convert mode adds -convert ahead of -install, and its commands run CardProxyTest instead
        // of CardTest.
        assertEquals("-convert -install", env.get("ScriptArgs"));
        CardProxyArguments convert = parse(env, "command.convert", "com.sun.javacard.cjck.invoke.CardProxyTest");
        assertEquals("convert", convert.getRunMode());
        assertEquals("my.CardService", convert.getCardServiceClass());
        // The bundle size answered as 3 is expected to be 0 in convert mode.
        assertEquals(0, convert.getBundleSize());
        CardProxyArguments install = parse(env, "command.install", "com.sun.javacard.cjck.invoke.CardProxyTest");
        // In convert mode the install command uses the reference card service with "-RI" and the
        // JC_RI_HOME answer, dir, rather than the answered CardServiceClass.
        assertEquals(JCTCKEnvInterview.REF_CARD_SERVICE_CLASS, install.getCardServiceClass());
        assertEquals("-RI", install.getCardServiceArgs()[0]);
        assertEquals(dir.toString(), install.getCardServiceArgs()[1]);
    }

    @Test
    void anUnansweredJavaParamLeavesNoWordInTheCommands() throws Exception {
        // The answers never set java_param, so the commands must carry no literal "null" in its
        // place.
        Map<String, String> env = export(answers("convert"));
        for (String command : new String[] {"RunCommand", "command.convert", "command.install"}) {
            assertFalse(env.get(command).contains("null"), env.get(command));
        }
        assertEquals("convert", parse(env, "command.convert", "com.sun.javacard.cjck.invoke.CardProxyTest").getRunMode());
    }

    @Test
    void anAnswerItsValidatorRefusesIsReported() {
        Map<String, String> a = answers("install");
        // A JC_HOME that does not exist must be refused, with a message starting with the
        // question's name.
        a.put("JC_HOME", dir.resolve("missing").toString());
        Interview.Fault f = assertThrows(Interview.Fault.class, () -> export(a));
        assertTrue(f.getMessage().startsWith("JC_HOME:"), f.getMessage());

        Map<String, String> b = answers("install");
        String jar = dir.resolve("missing.jar").toString();
        // The directory exists and the jar does not, so the message names just the jar.
        b.put("ServicePath", dir + File.pathSeparator + jar);
        f = assertThrows(Interview.Fault.class, () -> export(b));
        assertTrue(f.getMessage().contains("These files do not exist: " + jar), f.getMessage());
    }
}
