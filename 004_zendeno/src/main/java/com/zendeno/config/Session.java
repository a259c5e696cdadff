/*
 * Holds one profiling session's connection, launch and recording settings, and each starts from
 * its field initializer. writeXml flattens these settings into attributes of a single element,
 * including the SSH values, the two monitor thresholds and the path lists joined with the platform
 * path separator. readXml reads them back and falls back attribute by attribute when one is
 * missing. createSettings builds a copy through that XML round trip, lays the startup recording
 * choices over it, and leaves this object unchanged. matches and applyFrom both work on the same
 * subset: the recording flags, the filter and the two monitor thresholds.
 */
package com.zendeno.config;

import com.zendeno.config.complexity.ComplexitySettings;
import com.zendeno.config.monitor.MonitorSettings;
import com.zendeno.config.session.RemoteConnectionType;
import com.zendeno.config.session.SessionType;
import com.zendeno.config.session.StartupOptions;
import com.zendeno.config.ssh.SshSettings;
import com.zendeno.config.telemetry.TelemetryGroup;
import com.zendeno.core.comm.request.SessionSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A profiling session's configuration: what to connect to or launch, and how to profile it. It
 * is written as a "session" element of the config XML.
 */
public class Session {
    /**
     * Name of the XML element a session is stored as.
     */
    public static final String ELEMENT = "session";

    /**
     * Stays 0 with the no-argument constructor, and readXml also sets it to 0 when the element has
     * no id attribute.
     */
    private int id;
    private String name = "";
    private SessionType sessionType = SessionType.LOCAL_ATTACH;
    private String host = "localhost";
    private int port = 8849;
    private RemoteConnectionType remoteConnectionType = RemoteConnectionType.DIRECT;
    /**
     * Not final: setSshSettings swaps in another object, while readXml updates whichever object is
     * current in place.
     */
    private SshSettings sshSettings = new SshSettings();
    private boolean proxyEnabled;
    private String proxyHost = "";
    private int proxyPort = 1080;
    private boolean remoteLaunch;
    private boolean keepRunning = true;
    private boolean autoReconnect;
    private int connectTimeout = 30;
    private boolean recordCpuOnStart;
    private boolean recordAllocOnStart;
    private String recordingFilter = "";
    private int updateInterval = 5;
    private int telemetryInterval = 1;
    private String attachOptions = "";
    private String mainClass = "";
    private String classPath = "";
    private String vmParameters = "";
    private String javaHome = "";
    private boolean agentEnabled = true;
    private String arguments = "";
    private boolean defaultWorkingDirectory = true;
    private String workingDirectory = "";
    /**
     * Final list whose contents setSourcePath and readXml replace, so a list returned earlier by
     * getSourcePath stays the live one.
     */
    private final List<String> sourcePath = new ArrayList<>();
    private final List<String> libraryPaths = new ArrayList<>();
    /**
     * A folder named zendeno-scripts under the directory given by the java.io.tmpdir system
     * property; writeXml does not store it.
     */
    private File scriptClassDirectory = new File(System.getProperty("java.io.tmpdir"), "zendeno-scripts");
    /**
     * writeXml stores none of telemetryGroups, complexitySettings or viewSettings, and it stores
     * only the two thresholds of monitorSettings.
     */
    private final List<TelemetryGroup> telemetryGroups = new ArrayList<>();
    private final ComplexitySettings complexitySettings = new ComplexitySettings();
    private final MonitorSettings monitorSettings = new MonitorSettings();
    private final ViewSettings viewSettings = new ViewSettings();

    /**
     * Every field keeps its initial value, so id is 0 until readXml sets it.
     */
    public Session() {
    }

    /**
     * Every field but these three keeps its initial value, for example host localhost and port
     * 8849.
     */
    public Session(int id, String name, SessionType sessionType) {
        this.id = id;
        this.name = name;
        this.sessionType = sessionType;
    }

    /**
     * The settings sent to the agent: this session as config XML, with the startup choices.
     */
    public SessionSettings createSettings(StartupOptions startupOptions) {
        // Works on a copy so the startup choices never change this session's own recording flags.
        Session sent = copy();
        // With null startup options, the stored flags are sent as they are.
        if (startupOptions != null) {
            sent.recordCpuOnStart = startupOptions.isRecordCpu();
            sent.recordAllocOnStart = startupOptions.isRecordAlloc();
        }
        // The id is also passed on its own beside the XML.
        return new SessionSettings(GlobalConfig.toXml(sent), id);
    }

    private Session copy() {
        Session copy = new Session();
        // GlobalConfig.toElement renders this session and readXml fills a fresh one, so the copy
        // holds what readXml reads and keeps initial values elsewhere, for example an empty
        // telemetry group list.
        copy.readXml(GlobalConfig.toElement(this));
        return copy;
    }

    /**
     * @return whether the other session profiles with the same settings
     */
    public boolean matches(Object other) {
        // Anything that is not a Session, including null, fails the instanceof check and gives
        // false.
        if (!(other instanceof Session)) {
            return false;
        }
        Session session = (Session)other;
        // Only these five values count: two sessions that differ only in host or port, say
        // localhost:8849 and another host, still match. Objects.equals also lets both filters be
        // null.
        return recordCpuOnStart == session.recordCpuOnStart && recordAllocOnStart == session.recordAllocOnStart
                && Objects.equals(recordingFilter, session.recordingFilter)
                && monitorSettings.getBlockingThreshold() == session.monitorSettings.getBlockingThreshold()
                && monitorSettings.getWaitingThreshold() == session.monitorSettings.getWaitingThreshold();
    }

    /**
     * Takes over the profiling settings that {@link #matches} compares.
     */
    public void applyFrom(Session other) {
        // Copies exactly the values that matches compares, so afterwards this.matches(other) is
        // true; connection and launch settings stay as they were. other must not be null.
        recordCpuOnStart = other.recordCpuOnStart;
        recordAllocOnStart = other.recordAllocOnStart;
        recordingFilter = other.recordingFilter;
        monitorSettings.setBlockingThreshold(other.monitorSettings.getBlockingThreshold());
        monitorSettings.setWaitingThreshold(other.monitorSettings.getWaitingThreshold());
    }

    /**
     * Writes every value as a string attribute, with booleans as true or false and enums by
     * name(), so that readXml can parse each one back.
     */
    void writeXml(Element element) {
        element.setAttribute("id", String.valueOf(id));
        element.setAttribute("name", name);
        element.setAttribute("type", sessionType.name());
        element.setAttribute("host", host);
        element.setAttribute("port", String.valueOf(port));
        element.setAttribute("remoteConnectionType", remoteConnectionType.name());
        element.setAttribute("sshHost", sshSettings.getHost());
        element.setAttribute("sshPort", String.valueOf(sshSettings.getPort()));
        element.setAttribute("sshUser", sshSettings.getUser());
        element.setAttribute("sshMode", sshSettings.getMode().name());
        element.setAttribute("proxyEnabled", String.valueOf(proxyEnabled));
        element.setAttribute("proxyHost", proxyHost);
        element.setAttribute("proxyPort", String.valueOf(proxyPort));
        element.setAttribute("remoteLaunch", String.valueOf(remoteLaunch));
        element.setAttribute("keepRunning", String.valueOf(keepRunning));
        element.setAttribute("autoReconnect", String.valueOf(autoReconnect));
        element.setAttribute("connectTimeout", String.valueOf(connectTimeout));
        element.setAttribute("recordCpuOnStart", String.valueOf(recordCpuOnStart));
        element.setAttribute("recordAllocOnStart", String.valueOf(recordAllocOnStart));
        element.setAttribute("recordingFilter", recordingFilter);
        element.setAttribute("updateInterval", String.valueOf(updateInterval));
        element.setAttribute("telemetryInterval", String.valueOf(telemetryInterval));
        element.setAttribute("blockingThreshold", String.valueOf(monitorSettings.getBlockingThreshold()));
        element.setAttribute("waitingThreshold", String.valueOf(monitorSettings.getWaitingThreshold()));
        element.setAttribute("attachOptions", attachOptions);
        element.setAttribute("mainClass", mainClass);
        element.setAttribute("classPath", classPath);
        element.setAttribute("vmParameters", vmParameters);
        element.setAttribute("javaHome", javaHome);
        element.setAttribute("agentEnabled", String.valueOf(agentEnabled));
        element.setAttribute("arguments", arguments);
        element.setAttribute("defaultWorkingDirectory", String.valueOf(defaultWorkingDirectory));
        element.setAttribute("workingDirectory", workingDirectory);
        // Joins with the platform path separator, so the list [src, gen] becomes src:gen on Unix
        // and src;gen on Windows.
        element.setAttribute("sourcePath", String.join(File.pathSeparator, sourcePath));
        element.setAttribute("libraryPaths", String.join(File.pathSeparator, libraryPaths));
    }

    void readXml(Element element) {
        // The id falls back to 0 here, not to the current id.
        id = Integer.parseInt(attribute(element, "id", "0"));
        // Most attributes fall back to the current field value, so a missing attribute leaves a
        // fresh session at its initial value.
        name = attribute(element, "name", name);
        // valueOf needs the exact constant name that writeXml writes; an unknown name throws
        // IllegalArgumentException.
        sessionType = SessionType.valueOf(attribute(element, "type", sessionType.name()));
        host = attribute(element, "host", host);
        // An attribute that is present but not numeric, including an empty one, makes parseInt
        // throw NumberFormatException.
        port = Integer.parseInt(attribute(element, "port", String.valueOf(port)));
        remoteConnectionType = RemoteConnectionType.valueOf(attribute(element, "remoteConnectionType",
                remoteConnectionType.name()));
        // Updates the current SshSettings object in place rather than replacing it.
        sshSettings.setHost(attribute(element, "sshHost", sshSettings.getHost()));
        sshSettings.setPort(Integer.parseInt(attribute(element, "sshPort", String.valueOf(sshSettings.getPort()))));
        sshSettings.setUser(attribute(element, "sshUser", sshSettings.getUser()));
        sshSettings.setMode(com.zendeno.config.ssh.SshMode.valueOf(attribute(element, "sshMode",
                sshSettings.getMode().name())));
        // The booleans fall back to fixed literals, not to current values. Each literal equals the
        // field's initial value, so a missing attribute resets only a session that was already
        // changed. parseBoolean reads anything other than true, ignoring case, as false.
        proxyEnabled = Boolean.parseBoolean(attribute(element, "proxyEnabled", "false"));
        proxyHost = attribute(element, "proxyHost", proxyHost);
        proxyPort = Integer.parseInt(attribute(element, "proxyPort", String.valueOf(proxyPort)));
        remoteLaunch = Boolean.parseBoolean(attribute(element, "remoteLaunch", "false"));
        keepRunning = Boolean.parseBoolean(attribute(element, "keepRunning", "true"));
        autoReconnect = Boolean.parseBoolean(attribute(element, "autoReconnect", "false"));
        connectTimeout = Integer.parseInt(attribute(element, "connectTimeout", String.valueOf(connectTimeout)));
        recordCpuOnStart = Boolean.parseBoolean(attribute(element, "recordCpuOnStart", "false"));
        recordAllocOnStart = Boolean.parseBoolean(attribute(element, "recordAllocOnStart", "false"));
        recordingFilter = attribute(element, "recordingFilter", recordingFilter);
        updateInterval = Integer.parseInt(attribute(element, "updateInterval", String.valueOf(updateInterval)));
        telemetryInterval = Integer.parseInt(attribute(element, "telemetryInterval",
                String.valueOf(telemetryInterval)));
        monitorSettings.setBlockingThreshold(Integer.parseInt(attribute(element, "blockingThreshold",
                String.valueOf(monitorSettings.getBlockingThreshold()))));
        monitorSettings.setWaitingThreshold(Integer.parseInt(attribute(element, "waitingThreshold",
                String.valueOf(monitorSettings.getWaitingThreshold()))));
        attachOptions = attribute(element, "attachOptions", attachOptions);
        mainClass = attribute(element, "mainClass", mainClass);
        classPath = attribute(element, "classPath", classPath);
        vmParameters = attribute(element, "vmParameters", vmParameters);
        javaHome = attribute(element, "javaHome", javaHome);
        agentEnabled = Boolean.parseBoolean(attribute(element, "agentEnabled", "true"));
        arguments = attribute(element, "arguments", arguments);
        defaultWorkingDirectory = Boolean.parseBoolean(attribute(element, "defaultWorkingDirectory", "true"));
        workingDirectory = attribute(element, "workingDirectory", workingDirectory);
        // A missing path attribute gives an empty string, which split turns into an empty list, so
        // both lists end up cleared.
        setSourcePath(split(attribute(element, "sourcePath", "")));
        // libraryPaths has no setter, so it is cleared and refilled directly here.
        libraryPaths.clear();
        libraryPaths.addAll(split(attribute(element, "libraryPaths", "")));
    }

    private static List<String> split(String paths) {
        List<String> list = new ArrayList<>();
        // Skips empty pieces: a::b on Unix gives [a, b], and an empty string gives an empty list,
        // although String.split returns one empty piece for it.
        for (String path : paths.split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                list.add(path);
            }
        }
        return list;
    }

    private static String attribute(Element element, String name, String defaultValue) {
        // hasAttribute separates a missing attribute from an empty one; DOM getAttribute returns
        // an empty string for both, so without this check no default would ever apply.
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    /**
     * @return host and port, as shown while connecting
     */
    public String getDisplayAddress() {
        // With the initial values this gives localhost:8849.
        return host + ":" + port;
    }

    /**
     * @return whether a remote JVM keeps running after the session ends
     */
    public boolean keepsRunning() {
        return keepRunning;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public RemoteConnectionType getRemoteConnectionType() {
        return remoteConnectionType;
    }

    public void setRemoteConnectionType(RemoteConnectionType remoteConnectionType) {
        this.remoteConnectionType = remoteConnectionType;
    }

    public SshSettings getSshSettings() {
        return sshSettings;
    }

    public void setSshSettings(SshSettings sshSettings) {
        this.sshSettings = sshSettings;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isRemoteLaunch() {
        return remoteLaunch;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * @return how long to wait for the agent, in seconds
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public boolean isRecordCpuOnStart() {
        return recordCpuOnStart;
    }

    public boolean isRecordAllocOnStart() {
        return recordAllocOnStart;
    }

    /**
     * @return the class name prefixes to record, separated by commas; empty for all
     */
    public String getRecordingFilter() {
        return recordingFilter;
    }

    public void setRecordingFilter(String recordingFilter) {
        this.recordingFilter = recordingFilter;
    }

    /**
     * @return seconds between view refreshes
     */
    public int getUpdateInterval() {
        return updateInterval;
    }

    /**
     * @return seconds between telemetry samples
     */
    public int getTelemetryInterval() {
        return telemetryInterval;
    }

    /**
     * @return further agent options for attaching
     */
    public String getAttachOptions() {
        return attachOptions;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getVmParameters() {
        return vmParameters;
    }

    public void setVmParameters(String vmParameters) {
        this.vmParameters = vmParameters;
    }

    /**
     * @return the JVM to launch, or empty for the one the profiler runs on
     */
    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    /**
     * @return whether a launched program gets the profiling agent
     */
    public boolean isAgentEnabled() {
        return agentEnabled;
    }

    public void setAgentEnabled(boolean agentEnabled) {
        this.agentEnabled = agentEnabled;
    }

    /**
     * @return the arguments of a launched program's main class
     */
    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /**
     * @return whether a launched program runs in the profiler's working directory
     */
    public boolean isDefaultWorkingDirectory() {
        return defaultWorkingDirectory;
    }

    public void setDefaultWorkingDirectory(boolean defaultWorkingDirectory) {
        this.defaultWorkingDirectory = defaultWorkingDirectory;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * @return the source folders of the profiled program
     */
    public List<String> getSourcePath() {
        // Returns the live list, so changes to it change the session and what writeXml stores.
        return sourcePath;
    }

    public void setSourcePath(List<String> sourcePath) {
        // Clears before copying, so passing the very list that getSourcePath returns leaves it
        // empty.
        this.sourcePath.clear();
        this.sourcePath.addAll(sourcePath);
    }

    /**
     * @return the native library folders of a launched program
     */
    public List<String> getLibraryPaths() {
        // Also a live list, and readXml clears and refills it.
        return libraryPaths;
    }

    public File getScriptClassDirectory() {
        return scriptClassDirectory;
    }

    /**
     * Live list that readXml and writeXml never touch.
     */
    public List<TelemetryGroup> getTelemetryGroups() {
        return telemetryGroups;
    }

    public ComplexitySettings getComplexitySettings() {
        return complexitySettings;
    }

    public MonitorSettings getMonitorSettings() {
        // Its two thresholds are the ones that writeXml, matches and applyFrom use.
        return monitorSettings;
    }

    public ViewSettings getViewSettings() {
        return viewSettings;
    }
}
