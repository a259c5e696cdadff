/*
 * Loads a session's trigger configuration into static state and runs what depends on it.
 * updateConfig first tears down any earlier setup: the probe registry, interceptor maps, threshold
 * triggers, class loader and running triggers. It then calls readConfig, which finds the session
 * in the XML and unpacks compiled script classes. It builds one trigger per event element and per
 * custom probe, applies split and complexity settings, and publishes the interceptor map. Group
 * enabling and shutdown actions act on the stored trigger list. Scripts are loaded from the
 * class-byte map through ClassLoadManager, and static helpers write and unpack the length-prefixed
 * script format.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.complexity.ComplexityConfig;
import com.zendeno.agent.SplitConfig;
import com.zendeno.agent.probe.CustomProbeConfig;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.custom.CustomProbe;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Base64Util;
import com.zendeno.agent.util.ClassLoadManager;
import com.zendeno.agent.util.OsUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class TriggerManager {

    /**
     * Read once, when the class initializes, from the system property; it gates only the
     * diagnostic output about compiled scripts.
     */
    public static final boolean DEBUG_COMPILED_CLASSES = Boolean.getBoolean("zendeno.debugCompiledClasses");

    /**
     * Becomes true on the first updateConfig; every later call sees it and tears down the previous
     * configuration first.
     */
    private static boolean initialized = false;
    private static List<RuntimeTrigger> triggers;
    public static boolean globalEnabled = true;

    /**
     * Most recently parsed session, returned by updateConfig; readConfig sets it to null when the
     * session cannot be read.
     */
    private static XMLElement sessionElement;

    private static ClassLoadManager classLoadManager = new ClassLoadManager();
    /**
     * Maps a fully qualified class name under com.zendeno.agent to its class bytes.
     * readCompiledClasses replaces the whole map, while updateScripts merges into it.
     */
    private static Map<String, byte[]> scriptBytes = new HashMap();

    /**
     * Old triggers are stopped before the new list is built. wasInitialized is captured before the
     * flag flips, so jvmStart triggers can tell a first configuration from a reload. If an
     * exception escapes readConfig, it is printed and sessionElement keeps its earlier value.
     */
    public synchronized static XMLElement updateConfig(int sessionID, byte[] configData, String tmpFileName, int[] splitMethodIDs,
                                                 int[] complexityMethodIDs)  {
        if (initialized) {
            ProbeRegistry.reset();
            TriggerInterceptor.getInstance().reset();
            ThresholdManager.clearTriggers();

            classLoadManager = new ClassLoadManager();
            if (triggers != null) {
                for (RuntimeTrigger trigger : triggers) {
                    trigger.stop();
                }
            }
        }

        boolean wasInitialized = initialized;
        initialized = true;
        triggers = new ArrayList();

        try {
            // A null configData means no file path, and getSessionElement then hands tmpFileName
            // to parseString.
            String configFilePath = (configData == null ? null : OsUtil.writeTempFile(configData));
            sessionElement = readConfig(sessionID, configFilePath, splitMethodIDs, complexityMethodIDs, tmpFileName,
                                        wasInitialized);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sessionElement;
    }

    /**
     * Only enabled JvmStopTrigger instances run. Passing true makes each ImmediateAction use
     * executeImmediate instead of execute.
     */
    public static synchronized void handleShutdownActions() {
        if (!initialized || triggers == null) {
            return;
        }
        for (RuntimeTrigger t : triggers) {
            if (t instanceof JvmStopTrigger && t.isEnabled()) {
                executeActions(t.getActions(), true);
            }
        }
    }

    /**
     * The new bytes overwrite entries with the same class name. The refresh lets later
     * getAgentScript calls load the updated classes.
     */
    public static synchronized void updateScripts(Map<String, byte[]> updatedScriptBytes) {
        if (updatedScriptBytes == null || updatedScriptBytes.isEmpty()) {
            return;
        }
        scriptBytes.putAll(updatedScriptBytes);
        classLoadManager.refresh();
    }

    /**
     * Applies to every trigger in the group. It returns silently before any configuration exists,
     * but throws once triggers exist and none match the group ID.
     */
    public static synchronized void setGroupEnabled(boolean enable, String groupID) {

        boolean found = false;

        if (!initialized || triggers == null) {
            return;
        }

        for (RuntimeTrigger t : triggers) {
            if (t.getGroupId().equals(groupID)) {
                t.setEnabled(enable);
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No trigger with group ID " + groupID + " was found.");
        }
    }

    /**
     * Reading the session or the compiledScripts element is the only step whose IOException turns
     * into a warning and a null result. The split-method and complexity-method settings are
     * applied after all triggers are created.
     */
    private static XMLElement readConfig(int sessionID, String configFilePath, int[] splitMethodIDs, int[] complexityMethodIDs,
                                   String tmpFileName, boolean wasInitialized) throws IOException {
        XMLElement sessionElement;
        XMLElement triggerEventsElement;
        XMLElement customProbesElement;
        XMLElement splitMethodsElement;
        XMLElement complexityMethodsElement;
        try {
            sessionElement = getSessionElement(sessionID, configFilePath, tmpFileName);
            readCompiledClasses(sessionElement);
            triggerEventsElement = XmlUtil.getChildElement(sessionElement, "triggers");
            // Passing false makes these three elements optional; a null result is checked for
            // customProbes and handed as-is to SplitConfig and ComplexityConfig.
            customProbesElement = XmlUtil.getChildElement(sessionElement, "customProbes", false);
            splitMethodsElement = XmlUtil.getChildElement(sessionElement, "splitMethods", false);
            complexityMethodsElement = XmlUtil.getChildElement(sessionElement, "complexityMethods", false);
        }
        catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }

        TriggerLog.init(triggerEventsElement);

        Vector triggerElements = triggerEventsElement.getChildren();
        readEvents(triggerElements, wasInitialized);

        if (customProbesElement != null) {
            Vector customProbeElements = customProbesElement.getChildren();
            readCustomProbes(customProbeElements);
        }

        SplitConfig.apply(splitMethodsElement, splitMethodIDs);
        ComplexityConfig.apply(complexityMethodsElement, complexityMethodIDs);

        // This comes only after both readEvents and readCustomProbes, so method triggers from
        // events and from custom probes are published together in one swap.
        TriggerInterceptor.getInstance().finishTriggerCreation();
        ProbeHandler.getJavaCollector().interceptorMapComplete = true;

        return sessionElement;
    }

    /**
     * Decodes the compiledScripts content as Base64, gunzips it and parses the script table. Any
     * Throwable is logged and leaves scriptBytes unchanged. The class loader is refreshed in every
     * case.
     */
    private static void readCompiledClasses(XMLElement sessionElement) {
        if (sessionElement == null) {
            if (DEBUG_COMPILED_CLASSES) {
                System.err.println("ZendeNo> session element not found");
            }
        }
        else {
            try {
                XMLElement compiledScripts = XmlUtil.getChildElement(sessionElement, "compiledScripts", false);
                if (compiledScripts != null) {
                    String encodedBytes = compiledScripts.getContent();
                    if (encodedBytes == null || encodedBytes.length() == 0) {
                        if (DEBUG_COMPILED_CLASSES) {
                            System.err.println("ZendeNo> compiledScripts element empty");
                        }
                    }
                    else {
                        byte[] bytes = Base64Util.decode(encodedBytes);
                        if (bytes != null) {
                            InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(baos);
                            // The whole decompressed stream is buffered in memory before parsing,
                            // so an empty result can be detected by size first.
                            OsUtil.copyStream(inputStream, dataOutputStream);
                            inputStream.close();
                            baos.close();
                            // An empty payload leaves the previous scriptBytes in place instead of
                            // clearing it.
                            if (baos.size() > 0) {
                                scriptBytes = readScriptData(new DataInputStream(new ByteArrayInputStream(baos
                                                .toByteArray())));
                            }
                            else {
                                if (DEBUG_COMPILED_CLASSES) {
                                    System.err.println("ZendeNo> decompressed compiledScripts element empty");
                                }
                            }
                        }
                        else {
                            if (DEBUG_COMPILED_CLASSES) {
                                System.err.println("ZendeNo> compiledScripts element could not be decoded");
                            }
                        }
                    }
                }
                else {
                    if (DEBUG_COMPILED_CLASSES) {
                        System.err.println("ZendeNo> No compiledScripts element");
                    }
                }
            }
            catch (Throwable t) {
                System.err.println("ZendeNo> Cannot unpack compiled scripts.");
                t.printStackTrace();
            }
        }

        classLoadManager.refresh();
    }

    /**
     * An IOException for one probe element is printed and the loop moves on to the next element. A
     * null probe from the registry yields no trigger.
     */
    private static void readCustomProbes(Vector customProbeElements) throws IOException {
        for (int i = 0; i < customProbeElements.size(); i++) {
            XMLElement customProbeElement = (XMLElement) customProbeElements.get(i);
            try {
                CustomProbeConfig config = new CustomProbeConfig(customProbeElement);
                CustomProbe customProbe = ProbeRegistry.createProbe(config);
                if (customProbe != null) {
                    RuntimeTrigger trigger = TriggerInterceptor.getInstance().createTrigger(
                                    config.getIdentifiers(), config.isRecordOnly(),
                                    customProbe);
                    triggers.add(trigger);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the element name. Any name other than the five fixed ones is handed to
     * ThresholdManager, and a null trigger from it is reported as unknown and not added.
     */
    private static void readEvents(Vector events, boolean wasInitialized) throws IOException {
        for (int i = 0; i < events.size(); i++) {
            XMLElement event = (XMLElement) events.get(i);
            String eventName = event.getName();
            RuntimeTrigger trigger;
            if (eventName.equals("methodInvocation")) {
                trigger = TriggerInterceptor.getInstance().createTrigger(event);
            }
            else if (eventName.equals("timer")) {
                trigger = new TimerTrigger(event);
            }
            else if (eventName.equals("oom")) {
                trigger = new OOMTrigger(event);
            }
            else if (eventName.equals("jvmStart")) {
                trigger = new JvmStartTrigger(event, wasInitialized);
            }
            else if (eventName.equals("jvmStop")) {
                trigger = new JvmStopTrigger(event);
            }
            else {
                trigger = ThresholdManager.createTrigger(event);
            }

            if (trigger == null) {
                System.err.println("ZendeNo> unknown trigger event " + eventName);
            }
            else {
                triggers.add(trigger);
            }
        }
    }

    /**
     * Matches the "id" attribute against the decimal string of sessionID; for example, sessionID 7
     * matches id="7". If the file cannot be read, parsing falls back to tmpFileName through
     * parseString.
     */
    private static XMLElement getSessionElement(int sessionID, String tmpFilePath, String tmpFileName) throws IOException {
        XMLElement rootElement = new XMLElement();
        if (tmpFilePath != null) {
            try {
                Reader r = new BufferedReader(new FileReader(tmpFilePath));
                try {
                    rootElement.parseFromReader(r);
                }
                finally {
                    r.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                rootElement.parseString(tmpFileName);
            }
        }
        else {
            rootElement.parseString(tmpFileName);
        }
        XMLElement sessionsElement = XmlUtil.getChildElement(rootElement, "sessions");
        Vector sessions = sessionsElement.getChildren();
        for (int i = 0; i < sessions.size(); i++) {
            XMLElement sessionElement = (XMLElement) sessions.get(i);
            if (sessionElement.getAttribute("id").equals(String.valueOf(sessionID))) {
                return sessionElement;
            }
        }
        throw new IOException("Could not find session with id " + sessionID);
    }

    /**
     * "h" means hours, "m" means minutes, and any other period means seconds. The long literals
     * keep the product from overflowing int. For example, length 2 with "h" gives 2*60*60*1000 =
     * 7,200,000, while 2 with "s" gives 2000.
     */
    public static long getTimeMillis(int length, String period) {
        long millisToWait = length * 1000L;
        if (period.equals("h")) {
            millisToWait = length * 60L * 60 * 1000;
        }
        else if (period.equals("m")) {
            millisToWait = length * 60L * 1000;
        }
        return millisToWait;
    }

    /**
     * The first Throwable stops the remaining actions and is swallowed, so callers never see a
     * failure.
     */
    private static void executeActions(List<TriggerAction> actions, boolean jvmStopping) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                TriggerAction a = actions.get(i);
                if (jvmStopping && a instanceof ImmediateAction) {
                    ((ImmediateAction) a).executeImmediate();
                }
                else {
                    a.execute();
                }
            }
        }
        catch (Throwable t) {}
    }

    public static void executeActions(List<TriggerAction> actions) {
        executeActions(actions, false);
    }

    /**
     * The command is turned into a class name under com.zendeno.agent, the same prefix
     * readScriptData uses for its keys. Being synchronized with updateScripts means a load never
     * overlaps a merge and refresh. The loaded class needs a public no-arg constructor and must
     * implement Script.
     */
    public static synchronized Script getAgentScript(String command, ClassLoader classLoader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String className = "com.zendeno.agent." + command;
        Class<?> clazz = classLoadManager.loadClass(className, scriptBytes, classLoader);
        return (Script) clazz.newInstance();
    }

    /**
     * The format is: an int count, then count pairs of a UTF name and an int byte length, then the
     * class bodies in the same order. The bodies are read by those lengths, so any mismatch shifts
     * every later class.
     */
    private static Map<String, byte[]> readScriptData(DataInputStream dis) throws IOException {
        Map<String, byte[]> result = new HashMap();
        int length = dis.readInt();
        if (DEBUG_COMPILED_CLASSES) {
            System.err.println("ZendeNo> found " + length + " compiled scripts");
        }
        String[] classNames = new String[length];
        int[] classLengths = new int[length];
        for (int i = 0; i < length; i++) {
            classNames[i] = removeClassSuffix(dis.readUTF());
            classLengths[i] = dis.readInt();
        }
        for (int i = 0; i < length; i++) {
            if (DEBUG_COMPILED_CLASSES) {
                System.err.println("ZendeNo> reading script " + classNames[i] + " with length " + classLengths[i]);
            }
            byte[] bytes = new byte[classLengths[i]];
            dis.readFully(bytes);
            // For example, "Foo.class" is stored under "com.zendeno.agent.Foo".
            result.put("com.zendeno.agent." + classNames[i], bytes);
        }
        return result;
    }

    /**
     * 6 is the length of ".class"; names without that suffix are returned unchanged.
     */
    public static String removeClassSuffix(String className) {
        if (className.endsWith(".class")) {
            return className.substring(0, className.length() - 6);
        }
        return className;
    }

    /**
     * Writes the format readScriptData expects. length must equal the number of regular files in
     * the array, because headers and bodies are written only for isFile entries. Each length is
     * cast to int, and the copied body must have that many bytes.
     */
    private static void writeScriptDataInt(DataOutput dos, int length, File[] files) throws IOException {
        dos.writeInt(length);
        for (File file : files) {
            if (file.isFile()) {
                dos.writeUTF(file.getName());
                dos.writeInt((int) file.length());
            }
        }
        for (File file : files) {
            if (file.isFile()) {
                FileInputStream fis = new FileInputStream(file);
                OsUtil.copyStream(fis, dos);
                fis.close();
            }
        }
    }

    /**
     * Non-regular entries are skipped. When files is null or holds no regular file, nothing at all
     * is written, not even a zero count, and false is returned.
     */
    public static boolean writeScriptData(DataOutput dos, File[] files) throws IOException {
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                }
            }
            if (count > 0) {
                writeScriptDataInt(dos, count, files);
            }
        }
        return (count > 0);
    }

    /**
     * Reads the same format as readScriptData, but keeps each name as written, suffix included,
     * and writes every body to its own file. The target directory is created only when at least
     * one class follows.
     */
    public static void unpackScriptData(DataInput dis, File targetDirectory) throws IOException {
        int classCount = dis.readInt();
        String[] classNames = new String[classCount];
        int[] classLengths = new int[classCount];
        for (int i = 0; i < classCount; i++) {
            classNames[i] = dis.readUTF();
            classLengths[i] = dis.readInt();
        }
        if (classCount > 0) {
            targetDirectory.mkdirs();
        }
        for (int i = 0; i < classCount; i++) {
            byte[] bytes = new byte[classLengths[i]];
            dis.readFully(bytes);
            // only the plain file name is used so that entries cannot escape the target directory
            FileOutputStream tmpOut = new FileOutputStream(new File(targetDirectory, new File(classNames[i]).getName()));
            try {
                tmpOut.write(bytes);
            }
            finally {
                try {
                    tmpOut.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

}
