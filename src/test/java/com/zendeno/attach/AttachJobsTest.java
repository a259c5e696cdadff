/*
 * Runs the attach tools against a real child JVM that is started once for the class and killed
 * after all tests. The heap dumper must write an HPROF file for the target, or exit with 1 and
 * write nothing for a pid without a JVM. The agent loader helper must print the management agent's
 * properties. A JvmProcess built for the target must report its display name and yield a JMX
 * connector address once its management agent is loaded.
 */
package com.zendeno.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.standin.StandInAgentFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttachJobsTest {
    /**
     * The nano time makes the marker differ between runs, so the display name check matches only
     * this target.
     */
    private static final String MARKER = "attach-jobs-" + System.nanoTime();
    private static Process target;

    @TempDir
    Path dir;

    @BeforeAll
    static void startTarget() throws Exception {
        target = ChildJvm.startTarget(MARKER);
    }

    @AfterAll
    static void stopTarget() {
        // The target otherwise sleeps for minutes, so it is killed outright.
        target.destroyForcibly();
    }

    private static void assertHprof(File file) throws Exception {
        assertTrue(file.length() > 0, file + " is empty");
        // An HPROF file begins with the ASCII text "JAVA PROFILE"; only the first 12 bytes are
        // decoded to check that header.
        assertTrue(new String(Files.readAllBytes(file.toPath()), 0, 12, "US-ASCII").startsWith("JAVA PROFILE"));
    }

    @Test
    void heapDumperWritesHprofOfTarget() throws Exception {
        File all = dir.resolve("all.hprof").toFile();
        // The arguments are the target's pid, the output path and "true"; exit code 0 means the
        // dump succeeded.
        assertEquals(0, ChildJvm.run(HeapDumper.class, String.valueOf(target.pid()), all.getPath(), "true").exitCode);
        assertHprof(all);
    }

    @Test
    void heapDumperFailsForPidThatIsNoJvm() throws Exception {
        File file = dir.resolve("none.hprof").toFile();
        // A pid this large is assumed to belong to no running JVM; the dumper must exit with 1 and
        // leave no file behind.
        assertEquals(1, ChildJvm.run(HeapDumper.class, "999999999", file.getPath(), "true").exitCode);
        assertFalse(file.exists());
    }

    @Test
    void agentLoaderHelperPrintsAgentPropertiesOfManagementAgent() throws Exception {
        String jar = System.getProperty("java.home") + "/lib/management-agent.jar";
        // Passes the pid, "JAVA", the JDK's management agent jar and a property name; the printed
        // properties must then include the local connector address.
        ChildJvm.Result result = ChildJvm.run(AgentLoader.class, String.valueOf(target.pid()), "JAVA", jar, "com.sun.management.jmxremote");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("com.sun.management.jmxremote.localConnectorAddress=service:jmx:"), result.output);
    }

    @Test
    void jvmProcessDescribesTargetAndLoadsManagementAgent() throws Exception {
        JvmProcess jvm = StandInAgentFixture.jvm(target);
        assertEquals(ChildJvm.Target.class.getName() + " " + MARKER, jvm.getDisplayName());
        assertEquals(jvm.getDisplayName() + " [" + target.pid() + "]", jvm.getNameWithPort());
        assertFalse(jvm.isProfiled());
        assertFalse(jvm.isProfilerTool());

        // The agent is loaded first, because the connector address used below comes from it; any
        // MBean count above zero shows the connection reached the target.
        jvm.loadManagementAgent();
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(jvm.getConnectorAddress()))) {
            assertTrue(connector.getMBeanServerConnection().getMBeanCount() > 0);
        }
    }
}
