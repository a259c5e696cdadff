/*
 * Describes one local JVM found through the attach API, and loads agents into it or takes heap
 * dumps from it. The private constructor reads a snapshot of the target's jvmstat counters once:
 * Java home, VM info, JMX connector address, the zendeno state counters and bitness. It also works
 * out a display name from the target's VM arguments. writeXml and the Element constructor store
 * and restore that snapshot through the same attribute keys. sendCommand and dumpHeap share one
 * routing rule: external mode goes to ElevatedAttacher, a direct in-process attach needs no
 * tempDir and matching bitness, and every other case launches a helper JVM.
 */
package com.zendeno.attach;

import com.ejt.framework.util.FrameworkPaths;
import com.exe4j.runtime.util.FileUtil;
import com.zendeno.cli.HprofApplication;
import com.zendeno.common.CommonSettings;
import com.zendeno.common.Platform;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import sun.jvmstat.monitor.HostIdentifier;
import sun.jvmstat.monitor.Monitor;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.VmIdentifier;

/**
 * Serializable, but externalMode is transient, so a deserialized instance starts with external
 * mode off and attaches by itself.
 */
public class JvmProcess implements Serializable {
    public static final String UNKNOWN = "<unknown>";

    /**
     * Read once when the class loads; when the system property is true, the constructor prints
     * every counter of the target to stderr.
     */
    private static final boolean DEBUG_JVM_STAT = Boolean.getBoolean("zendeno.debugJvmStat");
    private static final Collection<Pattern> DISPLAY_NAME_PATTERNS = compilePatterns("zendeno.displayName", "visualvm.display.name");

    /**
     * For each property name this adds a quoted-value pattern before an unquoted one, and
     * findLaunchTarget takes the first match in that order. For -Dzendeno.displayName="My App" the
     * quoted pattern yields My App, where the unquoted one alone would yield "My with its quote.
     * The patterns of the first property name are tried before those of the second.
     */
    private static Collection<Pattern> compilePatterns(String... propertyNames) {
        List<Pattern> result = new ArrayList<Pattern>();
        for (String propertyName : propertyNames) {
            result.add(Pattern.compile("-D" + propertyName + "=[\"']([^\"']*)[\"']"));
            result.add(Pattern.compile("-D" + propertyName + "=([^ ]*)"));
        }
        return Collections.unmodifiableCollection(result);
    }

    /**
     * The greedy group captures everything up to the end of the argument string, so
     * findLaunchTarget cuts off trailing words until an existing path remains.
     */
    private static final Pattern EXE4J_MODULE_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");

    /**
     * Compared as suffixes of the display name by matchesAttachFilter, with ".exe" appended on
     * Windows.
     */
    private static final List<String> ATTACH_EXECUTABLE_NAMES =
            Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");

    /**
     * Matched by substring containment anywhere in the display name.
     */
    private static final List<String> ATTACH_MAIN_CLASSES =
            Arrays.asList(
                    "com.zendeno.frontend.FrontendApplication",
                    "com.zendeno.cli.EnableApplication",
                    "com.zendeno.cli.ControllerApplication",
                    HprofApplication.class.getName());

    /**
     * The trailing space is part of the prefix, so stripping it leaves only the launch target as
     * the display name.
     */
    private static final String INSTALL4J_LAUNCH_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

    private transient boolean externalMode;

    private String vmId;
    private String javaHome;
    private String javaVmInfo;
    private String connectorAddress;
    private boolean profiled;
    private boolean connectedToGui;
    private boolean offline;
    private boolean is64Bit;
    private boolean modernJava;
    private String displayName;
    private String nameWithPort;

    /**
     * Stays -1 when the target has no port counter or its value is not an integer.
     */
    private int profilingPort = -1;
    private String protocolVersion;

    private boolean perfino;

    /**
     * When non-null, every agent load and heap dump goes through the helper JVM, and heap dumps
     * are written to this directory first.
     */
    private final String tempDir;

    public static final String JVM_ELEMENT = "jvm";
    private static final String ID_KEY = "id";
    private static final String JAVA_HOME_KEY = "javaHome";
    private static final String JAVA_VM_INFO_KEY = "javaVmInfo";
    private static final String CONNECTOR_ADDRESS_KEY = "connectorAddress";
    private static final String PROFILED_KEY = "profiled";
    private static final String CONNECTED_TO_GUI_KEY = "connectedToGui";
    private static final String OFFLINE_KEY = "offline";
    private static final String IS_64_BIT_KEY = "is64Bit";
    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String NAME_WITH_PORT_KEY = "nameWithPort";
    private static final String PROFILING_PORT_KEY = "profilingPort";
    private static final String PROTOCOL_VERSION_KEY = "protocolVersion";
    private static final String PERFINO_KEY = "perfino";
    private static final String TEMP_DIR_KEY = "tempDir";
    public static final String HSPERFDATA_PREFIX = "hsperfdata_";

    /**
     * Leaves tempDir null, so later attach operations may take the direct path when bitness
     * matches.
     */
    public static JvmProcess forDescriptor(VirtualMachineDescriptor evmd) throws IOException {
        return forDescriptor(evmd, null);
    }

    /**
     * Wraps the checked jvmstat and URI exceptions in IOException, so callers handle a single
     * failure type.
     */
    public static JvmProcess forDescriptor(VirtualMachineDescriptor evmd, String tempDir) throws IOException {
        try {
            return new JvmProcess(evmd, tempDir);
        } catch (MonitorException e) {
            throw new IOException(e);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Values are read once here and never refreshed, so a later change of state in the target,
     * such as an agent being loaded, is not seen by this instance.
     */
    private JvmProcess(VirtualMachineDescriptor evmd, String tempDir)
            throws MonitorException, URISyntaxException {
        this.vmId = evmd.id();
        this.tempDir = tempDir;
        MonitoredVm mv = getMonitoredVm2(vmId);
        if (DEBUG_JVM_STAT)
            printAllMonitors(mv);

        connectorAddress = findMonitorValue("sun.management.JMXConnectorServer.address", mv);
        javaHome = findMonitorValue("java.property.java.home", mv);
        javaVmInfo = findMonitorValue("java.property.java.vm.info", mv);
        // When the home holds a "jre" subdirectory, as a JDK layout does, it is used instead, so
        // loadManagementAgent resolves lib/management-agent.jar under it.
        if (new File(javaHome, "jre").exists())
            javaHome += File.separator + "jre";

        // Boolean.parseBoolean yields false for a missing counter (null), so absent zendeno
        // counters read as false.
        String p = findMonitorValue("zendeno.loaded", mv);
        profiled = Boolean.parseBoolean(p);
        p = findMonitorValue("zendeno.offline", mv);
        offline = Boolean.parseBoolean(p);
        p = findMonitorValue("zendeno.guiConnected", mv);
        connectedToGui = Boolean.parseBoolean(p);
        p = findMonitorValue("zendeno.protocol", mv);
        protocolVersion = p;
        p = findMonitorValue("perfino", mv);
        perfino = Boolean.parseBoolean(p);
        try {
        	// A value that does not parse is ignored, and the port keeps its -1 default.
        	p = findMonitorValue("zendeno.port", mv);
            if (p != null)
                profilingPort = Integer.parseInt(p);
        } catch (NumberFormatException ignored) {

        }

        p = findMonitorValue("java.property.java.version", mv);
        // "1.8.0_292" gives false, "11.0.2" gives true, and a missing counter gives false;
        // launchHelperJvm uses this to decide on --limit-modules.
        modernJava = p != null && !p.startsWith("1.");

        p = findMonitorValue("java.property.java.vm.name", mv);
        // For VM names containing this marker, bitness comes from the version string containing
        // "x86_64". Otherwise the name heuristic applies, so "OpenJDK 64-Bit Server VM" gives
        // true.
        if (p != null && p.contains("JRockit")) {
        	p = findMonitorValue("java.property.java.vm.version", mv);
            is64Bit = p != null && p.contains("x86_64");
        } else {
            is64Bit = is64BitName(p);
        }

        displayName = resolveDisplayName(evmd, mv);

        // For example, display name "server" and id 12345 give "server [12345]".
        nameWithPort = displayName + " [" + evmd.id() + "]";
    }

    /**
     * Missing string attributes become null. Missing booleans fall back to false and the port to
     * -1, because each default is read from the field before the field is assigned. A non-numeric
     * port attribute throws NumberFormatException. modernJava is not among the stored keys, so it
     * stays false here.
     */
    public JvmProcess(Element element) {
        NamedNodeMap namedNodeMap = element.getAttributes();

        vmId = getAttribute(namedNodeMap, ID_KEY, null);
        javaHome = getAttribute(namedNodeMap, JAVA_HOME_KEY, null);
        javaVmInfo = getAttribute(namedNodeMap, JAVA_VM_INFO_KEY, null);
        connectorAddress = getAttribute(namedNodeMap, CONNECTOR_ADDRESS_KEY, null);
        profiled = Boolean.parseBoolean(getAttribute(namedNodeMap, PROFILED_KEY, String.valueOf(profiled)));
        connectedToGui = Boolean.parseBoolean(getAttribute(namedNodeMap, CONNECTED_TO_GUI_KEY, String.valueOf(connectedToGui)));
        offline = Boolean.parseBoolean(getAttribute(namedNodeMap, OFFLINE_KEY, String.valueOf(offline)));
        is64Bit = Boolean.parseBoolean(getAttribute(namedNodeMap, IS_64_BIT_KEY, String.valueOf(is64Bit)));
        displayName = getAttribute(namedNodeMap, DISPLAY_NAME_KEY, null);
        nameWithPort = getAttribute(namedNodeMap, NAME_WITH_PORT_KEY, null);
        profilingPort = Integer.parseInt(getAttribute(namedNodeMap, PROFILING_PORT_KEY, String.valueOf(profilingPort)));
        protocolVersion = getAttribute(namedNodeMap, PROTOCOL_VERSION_KEY, null);
        perfino = Boolean.parseBoolean(getAttribute(namedNodeMap, PERFINO_KEY, String.valueOf(perfino)));
        tempDir = getAttribute(namedNodeMap, TEMP_DIR_KEY, null);
    }

    public String getId() {
        return vmId;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public String getConnectorAddress() {
        return connectorAddress;
    }

    public boolean isPerfino() {
        return perfino;
    }

    public boolean isProfiled() {
        return profiled;
    }

    public boolean isGuiConnected() {
        return connectedToGui;
    }

    public boolean isOffline() {
        return offline;
    }

    public int getProfilingPort() {
        return profilingPort;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getNameWithPort() {
        return nameWithPort;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean is64Bit() {
        return is64Bit;
    }

    /**
     * True when the VM info string mentions sharing, e.g. "mixed mode, sharing".
     */
    public boolean isSharingEnabled() {
        return javaVmInfo != null && javaVmInfo.contains("sharing");
    }

    /**
     * A null host identifier selects the local host, and the id is given as a local VM URI, e.g.
     * "//12345".
     */
    private static MonitoredVm getMonitoredVm2(String vmId) throws URISyntaxException, MonitorException {
        HostIdentifier hi = new HostIdentifier((String) null);
        MonitoredHost monitoredHost = MonitoredHost.getMonitoredHost(hi);
        VmIdentifier vi = new VmIdentifier("//" + vmId);
        return monitoredHost.getMonitoredVm(vi);
    }

    /**
     * Returns the named counter's value as a string, or null when the target does not publish that
     * counter.
     */
    private String findMonitorValue(String monitorName, MonitoredVm mv) throws MonitorException {
    	Monitor monitor = mv.findByName(monitorName);
        if (monitor != null)
            return monitor.getValue().toString();
        return null;
    }

    /**
     * Preference order: a launch target from the VM arguments, then the descriptor's trimmed
     * display name, then UNKNOWN when the result is empty.
     */
    private String resolveDisplayName(VirtualMachineDescriptor evmd, MonitoredVm mv) throws MonitorException {
        String displayName;
        String launchTarget = findLaunchTarget(mv);
        if (launchTarget != null && launchTarget.length() > 0)
            displayName = launchTarget;
        else
            displayName = evmd.displayName().trim();

        if (displayName.length() == 0)
            displayName = UNKNOWN;

        // Strips the launcher prefix so that the launched target's name remains.
        if (displayName.startsWith(INSTALL4J_LAUNCH_PREFIX))
            displayName = displayName.substring(INSTALL4J_LAUNCH_PREFIX.length());

        File f = new File(displayName);
        // An existing path is reduced to its last element, e.g. "/opt/app/bin/server" becomes
        // "server".
        if (f.exists()) {
            displayName = f.getName();
        }

        // Checked again because an existing path can have an empty last element, e.g. "/" gives
        // "".
        if (displayName.length() == 0)
            displayName = UNKNOWN;

        return displayName;
    }

    /**
     * Looks only at the java.rt.vmArgs counter; returns null when the counter is missing or
     * nothing matches.
     */
    private String findLaunchTarget(MonitoredVm mv) throws MonitorException {
        String jvmArgs = findMonitorValue("java.rt.vmArgs", mv);
        if (jvmArgs != null) {
            for (Pattern pattern : DISPLAY_NAME_PATTERNS) {
                Matcher matcher = pattern.matcher(jvmArgs);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }

            Matcher m = EXE4J_MODULE_PATTERN.matcher(jvmArgs);
            // For "-Dexe4j.moduleName=/opt/my app/run -Xmx1g", the candidates tried are the whole
            // capture, then "/opt/my app/run", then "/opt/my". The first candidate that exists is
            // returned, and the loop ends with null once no space is left.
            if (m.find()) {
                String fn = m.group(1);
                int lastSpace = fn.length();
                do {
                    String candidate = fn.substring(0, lastSpace);
                    if (new File(candidate).exists())
                        return candidate;
                } while ((lastSpace = fn.lastIndexOf(' ', lastSpace - 1)) > -1);
            }
        }
        return null;
    }

    /**
     * Loads the management agent. Either returns successfully or throws an
     * exception.
     * @throws AttachNotSupportedException an exception indicating that the Attach API is not supported
     * @throws AgentInitializationException an indication that the agent could not be initialized
     * @throws AgentLoadException  an indication that the agent could not be loaded
     * @throws IOException an exception indicating IO failures
     */
    public void loadManagementAgent() throws AttachNotSupportedException, AgentInitializationException,
            AgentLoadException, IOException {
        // Skips loading when the connector address was already published as a counter. If the
        // agent's reply lacks the property, the address stays null.
        if (connectorAddress == null) {
            String mgmAgent = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
            Properties properties = sendCommand(AgentType.JAVA, mgmAgent, "com.sun.management.jmxremote");
            connectorAddress = properties.getProperty("com.sun.management.jmxremote.localConnectorAddress");
        }
    }

    /**
     * @param port the port the agent listens on.
     * @throws AgentInitializationException an indication that the agent could not be initialized
     * @throws IOException an exception indicating IO failures
     * @throws AgentLoadException  an indication that the agent could not be loaded
     * @throws AttachNotSupportedException an exception indicating that the Attach API is not supported
     */
    public void startNativeAgent(int port)
            throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        startNativeAgent(port, "");
    }

    /**
     * @param port the port the agent listens on.
     * @param otherOptions agent options excluding the port
     * @throws AgentInitializationException an indication that the agent could not be initialized
     * @throws IOException an exception indicating IO failures
     * @throws AgentLoadException  an indication that the agent could not be loaded
     * @throws AttachNotSupportedException an exception indicating that the Attach API is not supported
     */
    public void startNativeAgent(int port, String otherOptions)
            throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        // Passes true when the target's bitness differs from this VM's, so the agent library comes
        // from the other-bitness bin directory.
        File agentPath = AgentPaths.getPlatformBinDir(is64Bit != CommonSettings.isCurrent64Bit());

        File profilerAgentLibrary = new File(agentPath, CommonSettings.get().getAgentName("jprofilerti"));

        String options = buildAgentOptions(profilerAgentLibrary, port, otherOptions);

        sendCommand(AgentType.NATIVE, profilerAgentLibrary.getPath(), options);
    }

    /**
     * Port 8849 with otherOptions "nowait" gives "port=8849,loc=<library path>,nowait"; with empty
     * otherOptions, no trailing comma is added.
     */
    private String buildAgentOptions(File lib, int port, String otherOptions) {
        StringBuilder sb = new StringBuilder();
        sb.append("port=");
        sb.append(port);
        sb.append(",loc=");
        if (Platform.CURRENT.isWindows()) {
            try {
                // On Windows the short path form is tried first; if that throws anything at all,
                // the full path is used instead.
                sb.append(Win32Helper.toShortPathName(lib.getPath()));
            } catch (Throwable t) {
                sb.append(lib.getPath());
            }
        } else
            sb.append(lib.getPath());
        if (otherOptions.length() > 0) {
            sb.append(',');
            sb.append(otherOptions);
        }
        return sb.toString();
    }

    /**
     * Transmits a command to the agent loader. This will return after the agent
     * is loaded. The properties are transmitted as response.
     *
     * @param agentType Whether the agent is a native agent or an agent running
     *                  on the JVM.
     * @param agentPath The path to the agent.
     * @param arguments Command line arguments which are passed to the agent when
     *                  loaded.
     * @return a collection of properties
     * @throws AgentInitializationException if the agent could not be initialized
     * @throws IOException in case of IO problems
     * @throws AgentLoadException if the agent could not be loaded
     * @throws AttachNotSupportedException when the Java Attach API does not work with the VM
     */
    public Properties sendCommand(AgentType agentType, String agentPath, String arguments)
            throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        // External mode takes priority over both the tempDir and the bitness checks.
        if (externalMode) {
            return ElevatedAttacher.loadAgent(this, agentType, agentPath, arguments);
        }

        if (!hasTempDir() && isSameBitness())
            return sendCommandViaAttach(agentType, agentPath, arguments);
        else
            return sendCommandViaHelper(agentType, agentPath, arguments);
    }

    private Properties sendCommandViaAttach(AgentType agentType, String agentPath, String arguments)
            throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        com.sun.tools.attach.VirtualMachine vmObj;

        // If the native library directory cannot be added to the library path, the call falls back
        // to the helper JVM instead of attaching.
        if (!Platform.addLibraryPath(FrameworkPaths.getLibraryDir())) {
            System.err.println("ERROR: Could not modify java library path");
            return sendCommandViaHelper(agentType, agentPath, arguments);
        }

        // Attaching from this VM works only because sendCommand takes this route only when bitness
        // matches and no tempDir is set.
        vmObj = com.sun.tools.attach.VirtualMachine.attach(vmId);

        return AgentLoader.loadAgent(vmObj, agentType, agentPath, arguments, tempDir);
    }

    private Properties sendCommandViaHelper(AgentType agentType, String agentPath, String arguments)
            throws IOException, AgentLoadException, AttachNotSupportedException {
        // Argument order sent to the helper: agent type, agent path, agent arguments, then tempDir
        // if set; launchHelperJvm puts the vmId before all of them.
        List<String> args = new ArrayList<String>();
        args.add(agentType.toString());
        args.add(agentPath);
        args.add(arguments);
        if (tempDir != null)
            args.add(tempDir);
        AttachLauncher.ProcessResult result = launchHelperJvm(AgentLoader.class, args);
        // On success, stdout is parsed one line at a time as key=value, split at the first '='
        // only, so "a=b=c" stores key "a" with value "b=c". A non-zero exit becomes an
        // AgentLoadException carrying the helper's stderr.
        if (result.getExitCode() == 0) {
            Properties properties = new Properties();
            Scanner scanner = new Scanner(result.getStdout());
            scanner.useDelimiter("\n");
            while (scanner.hasNextLine()) {
                String[] keyValuePair = scanner.nextLine().split("=", 2);
                properties.setProperty(keyValuePair[0], keyValuePair[1]);
            }
            return properties;
        } else
            throw new AgentLoadException(result.getStderr());
    }

    /**
     * Builds: java [-d64] [debug flag] [--limit-modules ...] [-Dzendeno.baseDir] -Xmx32m
     * -classpath <this VM's class path> <mainClass> <vmId> <args>.
     */
    private AttachLauncher.ProcessResult launchHelperJvm(Class<?> mainClass, List<String> args) throws IOException, AttachNotSupportedException {
        List<String> command = new ArrayList<String>();
        // With matching bitness this VM's own runtime runs the helper; otherwise the target's Java
        // home is used, so the helper has the target's bitness.
        String javaHome = isSameBitness() ?
                System.getProperty("java.home") : this.javaHome;
        command.add(javaHome + File.separator + "bin" + File.separator + "java");

        // -d64 is added only on Solaris and macOS, and only for a 64-bit target.
        if ((Platform.CURRENT.isSolaris() || Platform.CURRENT.isMacOs()) &&
                is64Bit())
            command.add("-d64");

        if (AgentLoader.DEBUG)
            command.add("-Dzendeno.externalAttachDebug=true");

        // Keeps a module-system helper VM to the listed modules, which the helper classes are
        // given to run with.
        if (modernJava) {
            command.add("--limit-modules");
            command.add("java.base,java.logging,java.rmi,jdk.unsupported");
        }

        String baseDir = System.getProperty("zendeno.baseDir");
        if (baseDir != null)
            command.add("-Dzendeno.baseDir=" + baseDir);

        command.add("-Xmx32m");

        command.add("-classpath");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.add(vmId);
        command.addAll(args);
        File executableDir = AgentPaths.getPlatformBinDir(is64Bit != CommonSettings.isCurrent64Bit());
        // With a tempDir set, the helper is started through attachProcess, which also receives the
        // target's vmId. Otherwise it runs with the executable directory in its environment.
        if (hasTempDir()) {
            return AttachLauncher.attachProcess(vmId, command, executableDir.getPath());
        } else {
            return AttachLauncher.runWithEnv(command, executableDir.getPath());
        }
    }

    /**
     * Uses the same route selection as sendCommand: elevated, then direct attach, then helper.
     */
    public void dumpHeap(String fileName, boolean includeWeakAndUnreachableReferences)
            throws IOException, AttachNotSupportedException {
        if (externalMode) {
            ElevatedAttacher.dumpHprof(this, fileName, includeWeakAndUnreachableReferences);
            return;
        }

        if (!hasTempDir() && isSameBitness()) {
            dumpHeapViaAttach(fileName, includeWeakAndUnreachableReferences);
        } else {
            dumpHeapViaHelper(fileName, includeWeakAndUnreachableReferences);
        }
    }

    private void dumpHeapViaAttach(String fileName, boolean includeWeakAndUnreachableReferences)
            throws IOException, AttachNotSupportedException {
        VirtualMachine vm = VirtualMachine.attach(vmId);
        HeapDumper.dumpHeap(vm, fileName, includeWeakAndUnreachableReferences, tempDir);
    }

    private void dumpHeapViaHelper(String fileName, boolean includeWeakAndUnreachableReferences)
            throws IOException, AttachNotSupportedException {
        String hprofPath = fileName;
        // Creating and then deleting the temp file reserves a unique name, e.g. jphra123.hprof, in
        // tempDir. The helper then writes the dump there.
        if (hasTempDir()) {
            File f = File.createTempFile("jphra", ".hprof", new File(tempDir));
            hprofPath = f.getAbsolutePath();
            f.delete();
        }
        List<String> args = new ArrayList<String>();
        args.add(hprofPath);
        args.add(Boolean.toString(includeWeakAndUnreachableReferences));
        if (tempDir != null)
            args.add(tempDir);
        AttachLauncher.ProcessResult result = launchHelperJvm(HeapDumper.class, args);
        // The helper's stdout is echoed to this process's stdout; a non-zero exit throws with the
        // helper's stderr.
        System.out.print(result.getStdout());
        if (result.getExitCode() != 0)
            throw new AttachNotSupportedException(result.getStderr());
        if (hasTempDir()) {
            File tmpFile = new File(hprofPath);
            // The staged dump is copied to the requested file and removed only if the helper
            // actually produced a regular file; otherwise nothing is copied and no error is
            // raised.
            if (tmpFile.isFile()) {
                File dest = new File(fileName);
                FileUtil.copyFile(tmpFile, dest);
                tmpFile.delete();
            }
        }
    }

    private boolean hasTempDir() {
        return tempDir != null;
    }

    /**
     * Null gives false; any name containing "64" gives true.
     */
    private static boolean is64BitName(String name) {
        if (name == null)
            return false;
        return name.contains("64");
    }

    @Override
    public String toString() {
        return getNameWithPort();
    }

    /**
     * Matches every counter with ".*" and prints name=value pairs to stderr; called only when
     * DEBUG_JVM_STAT is set.
     */
    private void printAllMonitors(MonitoredVm mv) throws MonitorException {
        List<?> monitors = mv.findByPattern(".*");
        for (Iterator<?> it = monitors.iterator(); it.hasNext();) {
            Monitor mt = (Monitor) it.next();
            System.err.println(mt.getName() + "=" + mt.getValue());
        }
    }

    /**
     * When true, sendCommand and dumpHeap hand all work to ElevatedAttacher. The flag is transient
     * and is not written by writeXml.
     */
    public void setExternalMode(boolean externalMode) {
        this.externalMode = externalMode;
    }

    // True if the target VM has the same bitness as the current VM
    protected boolean isSameBitness() {
        // Applies the same name heuristic to this VM's java.vm.name, so a target whose bitness
        // came from the version-string check is still compared against a name-based value here.
        return is64Bit == is64BitName(System.getProperty("java.vm.name"));
    }

    public boolean isProfilerTool() {
        return matchesAttachFilter(Platform.CURRENT.isWindows());
    }

    /**
     * Matches by suffix, so a display name of "jpenable.exe" matches on Windows. Any name ending
     * in a listed name, such as "myzendeno", matches too.
     */
    public boolean matchesAttachFilter(boolean windows) {
        // With zendeno.ignoreAttachFilter set, no process counts as a profiler tool.
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter"))
            return false;
        for (String appName : ATTACH_EXECUTABLE_NAMES) {
            if (windows)
                appName += ".exe";
            if (getDisplayName().endsWith(appName))
                return true;
        }
        for (String className : ATTACH_MAIN_CLASSES) {
            if (getDisplayName().contains(className))
                return true;
        }
        return false;
    }

    public void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        // Writes an empty element: null strings are left out, while primitives are always written,
        // so the Element constructor restores the same values.
        writer.writeEmptyElement(JVM_ELEMENT);
        if (vmId != null)
            writer.writeAttribute(ID_KEY, vmId);
        if (javaHome != null)
            writer.writeAttribute(JAVA_HOME_KEY, javaHome);
        if (javaVmInfo != null)
            writer.writeAttribute(JAVA_VM_INFO_KEY, javaVmInfo);
        if (connectorAddress != null)
            writer.writeAttribute(CONNECTOR_ADDRESS_KEY, connectorAddress);
        writer.writeAttribute(PROFILED_KEY, String.valueOf(profiled));
        writer.writeAttribute(CONNECTED_TO_GUI_KEY, String.valueOf(connectedToGui));
        writer.writeAttribute(OFFLINE_KEY, String.valueOf(offline));
        writer.writeAttribute(IS_64_BIT_KEY, String.valueOf(is64Bit));
        if (displayName != null)
            writer.writeAttribute(DISPLAY_NAME_KEY, displayName);
        if (nameWithPort != null)
            writer.writeAttribute(NAME_WITH_PORT_KEY, nameWithPort);
        writer.writeAttribute(PROFILING_PORT_KEY, String.valueOf(profilingPort));
        if (protocolVersion != null)
            writer.writeAttribute(PROTOCOL_VERSION_KEY, protocolVersion);
        writer.writeAttribute(PERFINO_KEY, String.valueOf(perfino));
        if (tempDir != null)
            writer.writeAttribute(TEMP_DIR_KEY, tempDir);
        // Adds a newline after the element so that consecutive elements appear on separate lines.
        writer.writeCharacters("\n");
    }

    /**
     * Returns the attribute's value, or defaultValue when the element has no attribute with that
     * key.
     */
    public static String getAttribute(NamedNodeMap namedNodeMap, String key, String defaultValue) {
        Attr namedItem = (Attr) namedNodeMap.getNamedItem(key);
        if (namedItem == null)
            return defaultValue;
        else
            return namedItem.getValue();
    }
}
