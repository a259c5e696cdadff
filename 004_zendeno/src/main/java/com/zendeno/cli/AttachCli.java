/*
 * Lists local JVMs through the attach API, lets the user pick one and points to `sudo` when the
 * target runs under another account. `selectJvm` drives the flow: `listJvms` builds a list with no
 * repeated ids, Windows users may add service JVMs, `matchesJvm` filters by `ProfileFilter` and
 * PID, and then zero, one or several matches lead to an exit, a direct return or a prompt.
 * `findOwnerUser` finds a JVM's owner by scanning the `hsperfdata_<user>` directories in the
 * perf-data temp directory. Every "nothing to do" outcome ends the process through `exitSuccess`,
 * so callers only get back a chosen JVM.
 */
package com.zendeno.cli;

import com.zendeno.attach.AgentPaths;
import com.zendeno.attach.ElevatedAttacher;
import com.zendeno.attach.JvmProcess;
import com.zendeno.attach.OutputHandler;
import com.zendeno.cli.util.CliException;
import com.zendeno.cli.util.Console;
import com.zendeno.common.CommonConfig;
import com.zendeno.common.Platform;
import com.zendeno.elevation.ServiceAccessException;
import com.zendeno.elevation.UacCancelledException;
import com.ejt.framework.util.ArchSuffixHelper;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sun.jvmstat.perfdata.monitor.protocol.local.PerfDataFile;

public abstract class AttachCli extends CommandLineTool implements OutputHandler {
    public enum ProfileFilter {
        /**
         * Each prefix ends with a space, or is empty for ALL, so it can sit directly before "JVMs"
         * in messages. For example, PROFILED gives "No profiled JVMs found." and ALL gives "No
         * JVMs found.".
         */
        PROFILED("profiled "), UNPROFILED("unprofiled "), ALL("");

        private String prefix;

        ProfileFilter(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        public boolean matches(JvmProcess vm) {
            boolean profiled = vm.isProfiled();
            // ALL accepts every JVM whatever its profiled state.
            return (this == PROFILED && profiled) || (this == UNPROFILED && !profiled) || (this == ALL);
        }
    }

    /**
     * Read once when the class loads, from the system property zendeno.debugAttach. It enables
     * the extra trace output below.
     */
    protected static final boolean debug = Boolean.getBoolean("zendeno.debugAttach");

    /**
     * The shared console used for every prompt and message in this class, including the output
     * lines passed to `handle`.
     */
    protected Console console = Console.getInstance();

    @Override
    protected boolean allowsNoArgs() {
        return true;
    }

    @Override
    public void handle(String line) {
        // Callback from `OutputHandler`: each line reported during attaching is echoed to the
        // console.
        console.println(line);
    }

    /**
     * Returns the JVM to attach to, or ends the process. A non-null PID narrows the match to that
     * id, and it also suppresses the Windows service prompt.
     */
    protected JvmProcess selectJvm(ProfileFilter filter, Integer pid) throws CliException {
        List<JvmProcess> vmList = listJvms();
        if (pid == null && Platform.CURRENT.isWindows()) {
            String question = "Do you want to search for JVMs running as service?";
            if (console.askYesNo(question, false)) {
                try {
                    try {
                        // Adds service-hosted JVMs to `vmList` before filtering, so they take part
                        // in the same matching and selection below.
                        ElevatedAttacher.discoverVms(vmList);
                    } catch (UacCancelledException e) {
                        // ignored
                    } catch (ServiceAccessException e) {
                        console.println("Error connecting to service helper. You would have to run this tool as Administrator.");
                    }
                } catch (IOException e) {
                    console.println("Error connecting to service helper");
                    if (debug) {
                        console.println("Exception: ");
                        e.printStackTrace(System.out);
                    }
                }
            }
        }

        // The two lists are kept index-aligned, so a selection index into the displayed names also
        // indexes `matchingVms`.
        List<JvmProcess> matchingVms = new ArrayList<JvmProcess>();
        List<String> matchingNameList = new ArrayList<String>();
        for (JvmProcess jvm : vmList) {
            if (matchesJvm(jvm, filter, pid)) {
                matchingVms.add(jvm);
                String name = jvm.getNameWithPort();
                String ellipsized = ArchSuffixHelper.wrap(name, 70);
                matchingNameList.add(ellipsized);
            }
        }

        int matchCount = matchingNameList.size();
        if (matchCount == 0) {
            if (pid == null) {
                console.println("No " + filter.getPrefix() + "JVMs found.");
            } else {
                console.println("No JVM with PID " + pid + " found that is running as the same user.");
            }

            // The sudo hint is printed on every platform except Windows, because only there does
            // the service search above cover JVMs owned by other accounts.
            if (!Platform.CURRENT.isWindows()) {
                console.println();
                console.println("If the target JVM is running as a different user, restart as ");
                console.println("    sudo -u [user] " + usageCommand());
            }

            // `exitSuccess` ends the process, so the `return null` is reached only if `exit` is
            // overridden to return.
            exitSuccess();
            return null;
        } else if (matchCount == 1) {
            String name = matchingNameList.get(0);
            console.println("Connecting to " + name + " ...");
            return matchingVms.get(0);
        } else {
            String question = "Select a JVM:";
            String[] matchingNames = matchingNameList.toArray(new String[matchCount]);
            int matchIndex = console.askSelection(question, matchingNames, null, -1, true, true);
            // -1 means the prompt ended without a choice, and the tool then exits with status 0.
            if (matchIndex == -1) {
                console.println("No JVM selected.");
                exitSuccess();
            }
            return matchingVms.get(matchIndex);
        }
    }

    /**
     * Without a PID, the profiler's own tools (isProfilerTool()) are left out. With a PID, that
     * check is not applied. A PID that matches but fails the filter ends the tool with status 0.
     */
    private boolean matchesJvm(JvmProcess vm, ProfileFilter filter, Integer pid) {
        if (pid == null) {
            return (filter.matches(vm) && !vm.isProfilerTool());
        }

        // The PID is compared as a string against the descriptor id.
        if (vm.getId().equals(pid.toString())) {
            if (filter.matches(vm)) {
                return true;
            }

            console.println("The JVM with PID " + pid + " is not " + filter.getPrefix().trim() + ".");
            exitSuccess();
        }
        return false;
    }

    /**
     * Converts every attach descriptor into a `JvmProcess`. A descriptor that throws `IOException`
     * is skipped (and traced in debug mode), so one unreadable JVM does not abort the listing.
     */
    protected List<JvmProcess> listJvms() {
        List<VirtualMachineDescriptor> vmDescriptors = VirtualMachine.list();
        List<JvmProcess> processes = new ArrayList<JvmProcess>();
        Set<String> processedIds = new HashSet<String>();
        for (VirtualMachineDescriptor descriptor : vmDescriptors) {
            try {
                if (debug) {
                    console.println("Checking " + descriptor.id() + " " + descriptor.displayName());
                }

                JvmProcess jvmProcess = JvmProcess.forDescriptor(descriptor);
                addIfUnique(processes, processedIds, jvmProcess);
            } catch (IOException e) {
                if (debug) {
                    console.println("Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }

        return processes;
    }

    private void addIfUnique(List<JvmProcess> processes, Set<String> processedIds, JvmProcess jvmProcess) {
        if (debug) {
            console.println("Profiled: " + jvmProcess.isProfiled());
            console.println("Offline: " + jvmProcess.isOffline());
            console.println("Connected: " + jvmProcess.isGuiConnected());
            console.println("Port: " + jvmProcess.getProfilingPort());
        }

        String id = jvmProcess.getId();
        // When the same id appears twice, the first `JvmProcess` is kept and later ones are
        // dropped.
        if (processedIds.contains(id)) {
            if (debug) {
                console.println("Skip " + id + " because it was already processed");
            }
        } else {
            processedIds.add(id);
            processes.add(jvmProcess);
        }
    }

    /**
     * Prints a sudo hint naming the owning account when `findOwnerUser` reports one. It does
     * nothing for a null JVM or a JVM owned by the current user.
     */
    protected void warnIfDifferentUser(JvmProcess vm) {
        if (vm != null) {
            String ownerUser = findOwnerUser(vm.getId());
            if (ownerUser != null) {
                console.println("The JVM you are trying to attach to is running with a different user account.");
                console.println("Please run this tool with");
                console.println("    sudo -u " + ownerUser + " " + usageCommand());
            }
        }
    }

    private static final String HSPERFDATA_PREFIX = "hsperfdata_";

    // Returns the owner of the hsperfdata directory that contains the given id, or null for the current user
    public static String findOwnerUser(String id) {
        if (Platform.CURRENT.isWindows() || Platform.CURRENT.isMacOs()) {
            return null;
        }

        String tmpDir = PerfDataFile.getTempDirectory();
        if (tmpDir != null) {
            File tmpDirectory = new File(tmpDir);
            File[] childFiles = tmpDirectory.listFiles();
            if (childFiles != null) {
                for (File file : childFiles) {
                    if (file.isDirectory() && file.getName().startsWith(HSPERFDATA_PREFIX)
                            && hasEntry(id, file)) {
                        String userName = file.getName().substring(HSPERFDATA_PREFIX.length());
                        // The first directory holding the id decides the result. The current user
                        // is USER, or the account this JVM runs as when USER is unset or empty.
                        String user = System.getenv("USER");
                        if (userName.equals(user != null && !user.isEmpty() ? user : System.getProperty("user.name"))) {
                            return null;
                        } else {
                            return userName;
                        }

                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks for a direct child named exactly `id`; an unlistable directory counts as no entry.
     */
    private static boolean hasEntry(String id, File hsperfdataDir) {
        File[] dataFiles = hsperfdataDir.listFiles();
        if (dataFiles != null) {
            for (File dataFile : dataFiles) {
                if (dataFile.getName().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The command line that subclasses repeat in the sudo hints, after `sudo -u <user>`.
     */
    protected abstract String usageCommand();

    /**
     * Prints the stack trace to standard error and ends the process with status 1.
     */
    protected void fail(Throwable e) {
        e.printStackTrace();
        exit(1);
    }

    protected void exitSuccess() {
        exit(0);
    }

    @Override
    protected void exit(int status) {
        // Overrides the base class only to keep the same `System.exit` behaviour.
        System.exit(status);
    }

    /**
     * Initializes `AgentPaths` and `CommonConfig`, in that order. An `AttachException` is reported
     * on standard error with its title and message, and it is not rethrown.
     */
    protected void cleanup() {
        try {
            AgentPaths.initialize();
            CommonConfig.init();
        } catch (AgentPaths.AttachException e) {
            System.err.println(e.getTitle());
            System.err.println(e.getMessage());
        }
    }
}
