package com.zendeno.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class AttachJobsTest {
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
        target.destroyForcibly();
    }

    private static JvmProcess targetProcess() throws Exception {
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            if (descriptor.id().equals(String.valueOf(target.pid()))) {
                return JvmProcess.forDescriptor(descriptor);
            }
        }
        throw new AssertionError("target JVM not listed");
    }

    private static void assertHprof(File file) throws Exception {
        assertTrue(file.length() > 0, file + " is empty");
        assertTrue(new String(Files.readAllBytes(file.toPath()), 0, 12, "US-ASCII").startsWith("JAVA PROFILE"));
    }

    @Test
    void heapDumperWritesHprofOfTarget() throws Exception {
        File live = dir.resolve("live.hprof").toFile();
        File all = dir.resolve("all.hprof").toFile();
        assertEquals(0, ChildJvm.run(HeapDumper.class, String.valueOf(target.pid()), live.getPath(), "false").exitCode);
        assertEquals(0, ChildJvm.run(HeapDumper.class, String.valueOf(target.pid()), all.getPath(), "true").exitCode);
        assertHprof(live);
        assertHprof(all);
    }

    @Test
    void heapDumperFailsForPidThatIsNoJvm() throws Exception {
        File file = dir.resolve("none.hprof").toFile();
        assertEquals(1, ChildJvm.run(HeapDumper.class, "999999999", file.getPath(), "true").exitCode);
        assertFalse(file.exists());
    }

    @Test
    void agentLoaderHelperPrintsAgentPropertiesOfManagementAgent() throws Exception {
        String jar = System.getProperty("java.home") + "/lib/management-agent.jar";
        ChildJvm.Result result = ChildJvm.run(AgentLoader.class, String.valueOf(target.pid()), "JAVA", jar, "com.sun.management.jmxremote");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("com.sun.management.jmxremote.localConnectorAddress=service:jmx:"), result.output);
    }

    @Test
    void jvmProcessDescribesTargetAndLoadsManagementAgent() throws Exception {
        JvmProcess jvm = targetProcess();
        assertEquals(ChildJvm.Target.class.getName() + " " + MARKER, jvm.getDisplayName());
        assertEquals(jvm.getDisplayName() + " [" + target.pid() + "]", jvm.getNameWithPort());
        assertFalse(jvm.isProfiled());
        assertFalse(jvm.isProfilerTool());

        jvm.loadManagementAgent();
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(jvm.getConnectorAddress()))) {
            assertTrue(connector.getMBeanServerConnection().getMBeanCount() > 0);
        }
    }

    @Test
    void jvmProcessDumpsHeap() throws Exception {
        File file = dir.resolve("jvm.hprof").toFile();
        targetProcess().dumpHeap(file.getPath(), false);
        assertHprof(file);
    }

    @Test
    void jvmProcessXmlRoundTrip() throws Exception {
        JvmProcess jvm = targetProcess();
        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        writer.writeStartElement("jvms");
        jvm.writeXml(writer);
        writer.writeEndElement();
        writer.close();

        Element element = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString()))).getElementsByTagName(JvmProcess.JVM_ELEMENT).item(0);
        JvmProcess read = new JvmProcess(element);
        assertEquals(jvm.getId(), read.getId());
        assertEquals(jvm.getNameWithPort(), read.getNameWithPort());
        assertEquals(jvm.getJavaHome(), read.getJavaHome());
        assertEquals(jvm.is64Bit(), read.is64Bit());
        assertEquals(jvm.getProfilingPort(), read.getProfilingPort());
    }
}
