/*
 * Exercises the command-line layer. The test runs the heap dump command in a child JVM, reads its
 * console list up to the prompt, picks the entry naming its own target and types that number. It
 * also checks that the perf data folder info survives an XML round trip, and that the owner lookup
 * gives null for the test's own pid. Last, it checks the option parser: its errors go to standard
 * error, while a subclass records the usage, execute and exit callbacks in the order they come.
 */
package com.zendeno.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.ChildJvm;
import com.zendeno.cli.util.CliException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class CliJobsTest {

    @TempDir
    Path dir;

    @Test
    void hprofCommandDumpsJvmChosenOnConsole() throws Exception {
        String marker = "cli-choice-" + System.nanoTime();
        // The unique marker lets the test pick this target's entry out of the list of JVMs.
        Process target = ChildJvm.startTarget(marker);
        File file = dir.resolve("chosen.hprof").toFile();
        Process command = new ProcessBuilder(ChildJvm.command(HprofApplication.class, "-file=" + file, "-all")).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(command.getInputStream()));
            StringBuilder transcript = new StringBuilder();
            String choice = null;
            int c;
            // Reading one character at a time lets the loop see the prompt text even if no line
            // break follows it; the loop stops at the prompt or at end of stream.
            while (!transcript.toString().contains("Enter 1-") && (c = out.read()) >= 0) {
                transcript.append((char) c);
                String text = transcript.toString();
                // Once a complete line holding the marker arrives, the text before its first colon
                // is the number to type; lastIndexOf starts at length-2 to skip the line's own
                // newline and find where it begins. For example, the line "3: ... marker" gives
                // the choice "3".
                if (choice == null && text.endsWith("\n") && text.contains(marker)) {
                    String line = text.substring(text.lastIndexOf('\n', text.length() - 2) + 1).trim();
                    choice = line.substring(0, line.indexOf(':'));
                }
            }
            // If no marker line came before the prompt or the end of output, the assertion fails
            // with the whole transcript as its message.
            assertTrue(choice != null, transcript.toString());
            Writer in = new OutputStreamWriter(command.getOutputStream());
            in.write(choice + "\n");
            in.flush();
            // The remaining output is read to its end before waitFor, so the child is not left
            // blocked writing into a full pipe.
            String rest = out.lines().reduce("", (a, b) -> a + b + "\n");
            assertEquals(0, command.waitFor(), transcript + rest);
            assertTrue(rest.contains("Heap dump saved to " + file), rest);
            assertTrue(new String(Files.readAllBytes(file.toPath()), 0, 12, "US-ASCII").startsWith("JAVA PROFILE"));
        } finally {
            // Both processes are killed even when an assertion fails; the target would otherwise
            // sleep on.
            command.destroyForcibly();
            target.destroyForcibly();
        }
    }

    @Test
    void perfDataInfoReportsFolderOfRunningJvms() throws Exception {
        // refresh fills the info from the live folder, which must hold a file named by this JVM's
        // own pid.
        PerfDataInfo info = new PerfDataInfo().refresh();
        assertEquals(PerfDataStatus.OK, info.getStatus(), info.getDir());
        assertTrue(new File(info.getDir(), String.valueOf(ProcessHandle.current().pid())).isFile());
        assertTrue(info.getFileCount() > 0);

        // The info is written inside an enclosing element and parsed back as the document element,
        // so the Element constructor must restore the status, folder and file count.
        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        writer.writeStartElement("info");
        info.writeXml(writer);
        writer.writeEndElement();
        writer.close();
        PerfDataInfo read = new PerfDataInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement());
        assertEquals(PerfDataStatus.OK, read.getStatus());
        assertEquals(info.getDir(), read.getDir());
        assertEquals(info.getFileCount(), read.getFileCount());
    }

    @Test
    void ownJvmHasNoOtherOwner() {
        assertNull(AttachCli.findOwnerUser(String.valueOf(ProcessHandle.current().pid())));
    }

    /**
     * A tool that reads its arguments with the option parser.
     */
    private static class ParsingTool extends CommandLineTool {
        /**
         * Each callback appends a name and a semicolon, so the order of calls can be compared as
         * one string.
         */
        final StringBuilder events = new StringBuilder();

        @Override
        protected HelpAwareParser createAttachTool() {
            return new HelpAwareParser();
        }

        @Override
        protected void printUsage() {
            events.append("usage;");
        }

        @Override
        protected boolean allowsNoArgs() {
            return true;
        }

        @Override
        protected void execute() throws CliException {
            events.append("execute;");
        }

        @Override
        protected void exit(int status) {
            // The status is only recorded, so the test JVM keeps running after a failed parse.
            events.append("exit " + status + ";");
        }
    }

    @Test
    void optionParserRefusesKeyValueArguments() {
        // Standard error is replaced by a buffer to capture the usage error, and restored in
        // finally even if run throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        ParsingTool tool = new ParsingTool();
        try {
            CommandLineTool.run(tool, new String[]{"-port=8849"});
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Usage error: Unknown option -port=8849"), captured.toString());
        // Only the start is checked: usage comes first, and what follows it is left open.
        assertTrue(tool.events.toString().startsWith("usage;"));

        ParsingTool help = new ParsingTool();
        CommandLineTool.run(help, new String[]{"-help"});
        // With -help, usage is printed and execute still runs, and no exit is recorded.
        assertEquals("usage;execute;", help.events.toString());
    }
}
