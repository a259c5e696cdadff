// Stand-in for jpenable, the command in the agent archive that the profiler runs on a remote
// machine over SSH (the archive is the maker's download, which can't be had): it lists the JVMs
// of its machine, loads the agent into one of them, or dumps one's heap to an HPROF file, and
// answers in the XML that RemoteAgentDeployer reads. It runs on the profiler's own classes, and
// writeArchive (or the command --write-archive) packs it with the agent stand-in into an agent
// archive for this machine.
package com.zendeno.standin;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zendeno.attach.AgentPaths;
import com.zendeno.attach.JvmProcess;
import com.zendeno.cli.AttachCli;
import com.zendeno.cli.PerfDataInfo;
import com.zendeno.common.CommonSettings;
import com.zendeno.common.Platform;
import com.zendeno.frontend.remote.RemoteAgentDeployer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class JpenableStandIn {

    /**
     * @param args --attach-list, --attach-ui=PID, or --attach-hprof-ui=PID [--attach-hprof-all];
     *            or --write-archive AGENT_LIBRARY, which writes the agent archive where the
     *            profiler looks for this machine's platform and prints its path
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("--write-archive")) {
            File archive = RemoteAgentDeployer.agentFileFor(CommonSettings.get());
            writeArchive(archive, new File(args[1]));
            System.out.println(archive);
            return;
        }
        AgentPaths.initialize();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(System.out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        String pid = null;
        boolean all = false;
        for (String arg : args) {
            if (arg.startsWith("--attach-ui=") || arg.startsWith("--attach-hprof-ui=")) {
                pid = arg.substring(arg.indexOf('=') + 1);
            }
            all |= arg.equals("--attach-hprof-all");
        }
        if (args[0].equals("--attach-list")) {
            writer.writeStartElement("jvms");
            writer.writeAttribute("myJavaHome", System.getProperty("java.home"));
            new PerfDataInfo().refresh().writeXml(writer);
            for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
                try {
                    if (!descriptor.id().equals(String.valueOf(ProcessHandle.current().pid()))) {
                        JvmProcess.forDescriptor(descriptor).writeXml(writer);
                    }
                } catch (IOException e) {
                    // the JVM has ended meanwhile
                }
            }
        } else {
            boolean hprof = args[0].startsWith("--attach-hprof-ui=");
            writer.writeStartElement(hprof ? "hprof" : "attach");
            JvmProcess jvm = find(pid);
            writer.writeAttribute("vmFound", String.valueOf(jvm != null));
            try {
                if (jvm != null && hprof) {
                    File file = File.createTempFile("zendeno", ".hprof");
                    file.delete();
                    jvm.dumpHeap(file.getPath(), all);
                    file.setReadable(true, false);
                    writer.writeAttribute("fileName", file.getPath());
                    writer.writeAttribute("fileLength", String.valueOf(file.length()));
                } else if (jvm != null) {
                    int port = jvm.getProfilingPort();
                    if (!jvm.isProfiled()) {
                        try (ServerSocket socket = new ServerSocket(0)) {
                            port = socket.getLocalPort();
                        }
                        jvm.startNativeAgent(port);
                    }
                    writer.writeAttribute("port", String.valueOf(port));
                }
            } catch (Exception e) {
                writer.writeAttribute("exceptionClass", e.getClass().getName());
                writer.writeAttribute("exceptionMessage", String.valueOf(e.getMessage()));
                String user = AttachCli.findOwnerUser(pid);
                if (user != null) {
                    writer.writeAttribute("userName", user);
                }
            }
        }
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    private static JvmProcess find(String pid) throws IOException {
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            if (descriptor.id().equals(pid)) {
                return JvmProcess.forDescriptor(descriptor);
            }
        }
        return null;
    }

    /**
     * Writes an agent archive, a gzipped tar, that unpacks to zendeno10/bin/jpenable, which runs
     * this class on this JVM and class path (made absolute, since it runs in another folder), and
     * zendeno10/dist/bin/PLATFORM with the agent.
     *
     * @param agentLibrary the agent stand-in's library, with zendeno-standin.jar beside it
     */
    public static void writeArchive(File archive, File agentLibrary) throws IOException, InterruptedException {
        File root = Files.createTempDirectory("zendeno-archive").toFile();
        File bin = new File(root, "zendeno10/bin");
        File agentDir = new File(root, "zendeno10/dist/bin/" + Platform.getPlatformDirName(false));
        bin.mkdirs();
        agentDir.mkdirs();
        for (File file : new File[] {agentLibrary, new File(agentLibrary.getParentFile(), "zendeno-standin.jar")}) {
            Files.copy(file.toPath(), new File(agentDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File jpenable = new File(bin, "jpenable");
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> new File(entry).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
        String script = "#!/bin/sh\n"
                + "java_home=\"${INSTALL4J_JAVA_HOME:-" + System.getProperty("java.home") + "}\"\n"
                + "exec \"$java_home/bin/java\" --add-exports=jdk.attach/sun.tools.attach=ALL-UNNAMED"
                + " --add-exports=jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED"
                + " --add-exports=jdk.internal.jvmstat/sun.jvmstat.perfdata.monitor.protocol.local=ALL-UNNAMED"
                + " -Dzendeno.baseDir=\"$(cd \"$(dirname \"$0\")/..\" && pwd)\""
                + " -cp '" + classPath + "' " + JpenableStandIn.class.getName() + " \"$@\"\n";
        Files.write(jpenable.toPath(), script.getBytes(StandardCharsets.UTF_8));
        jpenable.setExecutable(true);
        Process tar = new ProcessBuilder("tar", "czf", archive.getAbsolutePath(), "-C", root.getPath(), "zendeno10")
                .inheritIO().start();
        if (tar.waitFor() != 0) {
            throw new IOException("tar failed");
        }
    }
}
