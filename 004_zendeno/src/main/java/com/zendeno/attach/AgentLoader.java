package com.zendeno.attach;

import com.zendeno.common.CommonConfig;
import com.zendeno.common.Platform;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Loads an agent into an attached JVM and returns the JVM's agent properties. Its main is the
 * helper JVM that JvmProcess starts: arguments vmId, agent type, agent path, agent options and an
 * optional temp dir; it prints each agent property as key=value and exits 0, or 1 on failure.
 */
public class AgentLoader {
    /**
     * Passed on to helper JVMs as -Dzendeno.externalAttachDebug=true.
     */
    public static final boolean DEBUG = Boolean.getBoolean("zendeno.externalAttachDebug");

    private static final String MANAGEMENT_AGENT_JAR = "management-agent.jar";

    public static void initialize() {
        CommonConfig.init();
    }

    /**
     * The native attach library is needed on Windows only.
     */
    public static void loadNativeLibrary() {
        if (Platform.CURRENT.isWindows()) {
            System.loadLibrary(NativeAttachHelper.LIBRARY_NAME);
        }
    }

    /**
     * Java 9 and later have no lib/management-agent.jar: their management agent is built in and
     * started by the attach command instead.
     */
    public static Properties loadAgent(final VirtualMachine vm, final AgentType agentType, final String agentPath, final String arguments, String tempDir)
            throws AgentLoadException, AgentInitializationException, IOException, AttachNotSupportedException {
        try {
            return ElevatedAttacher.runWithTempDir(tempDir, () -> {
                try {
                    if (agentType == AgentType.NATIVE) {
                        vm.loadAgentPath(agentPath, arguments);
                    } else if (!new File(agentPath).exists() && new File(agentPath).getName().equals(MANAGEMENT_AGENT_JAR)) {
                        vm.startLocalManagementAgent();
                    } else {
                        vm.loadAgent(agentPath, arguments);
                    }
                    return vm.getAgentProperties();
                } finally {
                    vm.detach();
                }
            });
        } catch (AgentLoadException | AgentInitializationException | IOException | AttachNotSupportedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        try {
            initialize();
            loadNativeLibrary();

            String tempDir = args.length == 5 ? args[4] : null;
            Properties properties = loadAgent(VirtualMachine.attach(args[0]), AgentType.valueOf(args[1]), args[2], args[3], tempDir);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
            }
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(1);
    }
}
