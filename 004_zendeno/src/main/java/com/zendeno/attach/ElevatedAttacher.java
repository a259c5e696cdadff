/*
 * Sends JVM discovery, agent loading and heap dumps to ElevationClient as ElevationCommand objects
 * whose execute methods use the attach API. runWithTempDir temporarily points both the
 * PerfDataFile temp field and the TEMP/TMP variables at another directory, so JVMs whose data
 * lives there can be listed and reached. Errors arriving as RemoteException are unwrapped into the
 * attach exceptions that callers already handle. UAC cancellation and service access errors become
 * AgentLoadException when loading an agent and IOException when dumping a heap.
 */
package com.zendeno.attach;

import com.zendeno.elevation.ElevationClient;
import com.zendeno.elevation.ElevationCommand;
import com.zendeno.elevation.HelperService;
import com.zendeno.elevation.ServiceAccessException;
import com.zendeno.elevation.UacCancelledException;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

public class ElevatedAttacher {

    /**
     * Read once at class load; when set, it replaces the effective temp dir as the extra directory
     * to scan.
     */
    private static final String ATTACH_TEMP_PROPERTY = System.getProperty("zendeno.attachTemp");

    public static void discoverVms(List<JvmProcess> processes) throws IOException, ServiceAccessException, UacCancelledException {
        // The elevated results are merged into the caller's list, so entries the caller already
        // had take precedence over elevated copies with the same id.
        mergeVmLists(processes, listVmsInTempDir(ATTACH_TEMP_PROPERTY != null ? ATTACH_TEMP_PROPERTY : AgentPaths.getEffectiveTmpDir()));
    }

    private static List<JvmProcess> listVmsInTempDir(String tempDir) throws IOException, UacCancelledException, ServiceAccessException {
        List<JvmProcess> processes = ElevationClient.getInstance().run(new GetVmsCommand(tempDir));
        for (JvmProcess jvmProcess : processes) {
            // Every process found through elevation is marked as external.
            jvmProcess.setExternalMode(true);
        }
        return processes;
    }

    public static Properties loadAgent(JvmProcess jvmProcess, AgentType attachType, String agentPath, String options) throws IOException, AgentLoadException, AgentInitializationException, AttachNotSupportedException {
        try {
            return ElevationClient.getInstance().run(new LoadAgentCommand(attachType, agentPath, options, jvmProcess));
        }
        catch (UacCancelledException e) {
            throw new AgentLoadException("uac cancelled");
        }
        catch (ServiceAccessException e) {
            throw new AgentLoadException("access denied to service");
        }
        catch (RemoteException e) {
            // A cause of one of these three types is rethrown as that type. Any other
            // RemoteException propagates as is, which callers receive as an IOException because
            // RemoteException extends it.
            if (e.getCause() instanceof AgentInitializationException) {
                throw (AgentInitializationException) e.getCause();
            }
            if (e.getCause() instanceof AgentLoadException) {
                throw (AgentLoadException) e.getCause();
            }
            if (e.getCause() instanceof AttachNotSupportedException) {
                throw (AttachNotSupportedException) e.getCause();
            }
            throw e;
        }
    }

    public static void dumpHprof(JvmProcess jvmProcess, String fileName, boolean allObjects) throws IOException, AttachNotSupportedException {
        try {
            ElevationClient.getInstance().run(new DumpHprofCommand(fileName, allObjects, jvmProcess));
        }
        catch (UacCancelledException e) {
            throw new IOException("uac cancelled");
        }
        catch (ServiceAccessException e) {
            throw new IOException("access denied to service");
        }
        catch (RemoteException e) {
            // Same unwrapping as loadAgent, limited to the two exception types dumpHprof declares.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof AttachNotSupportedException) {
                throw (AttachNotSupportedException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Appends only processes whose id is new, keeping their order. Because ids grows as processes
     * are added, duplicates within the additional list are dropped too: main [1,2] plus [2,3,3]
     * gives [1,2,3].
     */
    private static void mergeVmLists(List<JvmProcess> mainProcesses, List<JvmProcess> additionalProcesses) {
        Set<String> ids = new HashSet<String>();
        for (JvmProcess process : mainProcesses) {
            ids.add(process.getId());
        }
        for (JvmProcess process : additionalProcesses) {
            if (ids.add(process.getId())) {
                mainProcesses.add(process);
            }
        }
    }

    private static class GetVmsCommand implements ElevationCommand<List<JvmProcess>> {
        private String additionalTempDir;

        public GetVmsCommand(String additionalTempDir) {
            this.additionalTempDir = additionalTempDir;
        }

        @Override
        public List<JvmProcess> execute() {
            // The registered temp dirs and the optional extra one go into a HashSet, so duplicate
            // directories are scanned once.
            Set<String> tempDirs = new HashSet<String>(TempDirRegistry.getInstance().getTempDirs());

            if (additionalTempDir != null) {
                tempDirs.add(additionalTempDir);
            }

            // null keeps the current temp dir
            tempDirs.add(null);

            final List<JvmProcess> result = new ArrayList<JvmProcess>();
            // seenIds spans all directories, so a JVM visible from several of them is reported
            // once, tied to whichever directory the set's iteration reaches first.
            final HashSet<String> seenIds = new HashSet<String>();

            try {
                for (final String tempDir: tempDirs) {
                    HelperService.log("Using temp dir: " + tempDir);

                    runWithTempDir(tempDir, new Callable<List<VirtualMachineDescriptor>>() {
                        @Override
                        public List<VirtualMachineDescriptor> call() throws Exception {
                            List<VirtualMachineDescriptor> vMs = VirtualMachine.list();
                            HelperService.log("Got descriptors: " + vMs);

                            for (VirtualMachineDescriptor descriptor: vMs) {
                                if (seenIds.add(descriptor.id())) {
                                    try {
                                        // A descriptor that cannot be turned into a JvmProcess is
                                        // logged and skipped without ending the scan.
                                        result.add(JvmProcess.forDescriptor(descriptor, tempDir));
                                    }
                                    catch (IOException ex) {
                                        HelperService.log("Could not create vm " + descriptor.id() + ", " + ex.toString());
                                    }
                                }
                            }

                            return null;
                        }
                    });
                }
            }
            catch (Exception ex) {
                // An exception ends the loop over directories, but the processes collected so far
                // are still returned.
                HelperService.logException(ex);
            }

            return result;
        }

        @Override
        public List<JvmProcess> getFallbackResult() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return "GetVMsCommand{" +
                    "additionalTempDir='" + additionalTempDir + '\'' +
                    '}';
        }
    }

    private static class LoadAgentCommand implements ElevationCommand<Properties> {
        private AgentType agentType;
        private String agentPath;
        private String options;
        private JvmProcess jvm;

        public LoadAgentCommand(AgentType agentType, String agentPath, String options, JvmProcess jvm) {
            this.agentType = agentType;
            this.agentPath = agentPath;
            this.options = options;
            this.jvm = jvm;
        }

        @Override
        public Properties execute() throws Throwable {
            // Loads the agent into the target through the JvmProcess; the returned Properties
            // reach loadAgent's caller.
            return jvm.sendCommand(agentType, agentPath, options);
        }

        @Override
        public Properties getFallbackResult() {
            return new Properties();
        }

        @Override
        public String toString() {
            return "LoadAgentCommand{" +
                    "agentType=" + agentType +
                    ", agent='" + agentPath + '\'' +
                    ", options='" + options + '\'' +
                    ", jvm=" + jvm +
                    '}';
        }
    }

    private static class DumpHprofCommand implements ElevationCommand<Void> {
        private String fileName;
        private boolean allObjects;
        private JvmProcess jvm;

        public DumpHprofCommand(String fileName, boolean allObjects, JvmProcess jvm) {
            this.fileName = fileName;
            this.allObjects = allObjects;
            this.jvm = jvm;
        }

        @Override
        public Void execute() throws Throwable {
            jvm.dumpHeap(fileName, allObjects);
            return null;
        }

        @Override
        public Void getFallbackResult() {
            return null;
        }

        @Override
        public String toString() {
            return "DumpHprofCommand{" +
                    "fileName='" + fileName + '\'' +
                    ", allObjects=" + allObjects +
                    ", jvm=" + jvm +
                    '}';
        }
    }

    /**
     * Synchronized on the class so that swaps of process-wide temp settings from different callers
     * don't overlap. Separators are normalized; the PerfDataFile field also gets a trailing
     * separator, so on Windows C:/tmp becomes C:\tmp\, while TEMP and TMP get C:\tmp. A null
     * tempDir runs the callable with nothing changed.
     */
    static synchronized <T> T runWithTempDir(String tempDir, Callable<T> callable) throws Exception {
        String previousTmpDir = null;
        String tmpBefore = null;
        String tempBefore = null;

        if (tempDir != null) {
            tempDir = tempDir.replace('\\', File.separatorChar).replace('/', File.separatorChar);
            // tmpBefore holds TEMP and tempBefore holds TMP, and the finally block writes each
            // back to the same variable it came from.
            tmpBefore = System.getenv("TEMP");
            tempBefore = System.getenv("TMP");

            previousTmpDir = AgentPaths.getTmpDir();
            AgentPaths.setTmpDir(tempDir + (tempDir.endsWith(File.separator) ? "" : File.separator));

            NativeAttachHelper.setEnvironmentVariable("TEMP", tempDir);
            NativeAttachHelper.setEnvironmentVariable("TMP", tempDir);
        }

        try {
            return callable.call();
        }
        finally {
            // The restore runs whether the callable returns or throws.
            if (tempDir != null) {
                NativeAttachHelper.setEnvironmentVariable("TEMP", tmpBefore);
                NativeAttachHelper.setEnvironmentVariable("TMP", tempBefore);

                // Writes back AgentPaths.getTmpDir(), the value resolved at startup, rather than a
                // value read from the field itself.
                AgentPaths.setTmpDir(previousTmpDir);
            }
        }
    }

}
