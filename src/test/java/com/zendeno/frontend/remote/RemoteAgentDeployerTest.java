package com.zendeno.frontend.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.ChildJvm;
import com.zendeno.attach.JvmProcess;
import com.zendeno.common.CommonSettings;
import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.ssh.SshTunnel;
import com.zendeno.frontend.ssh.SshUserInteraction;
import com.zendeno.standin.JpenableStandIn;
import com.zendeno.standin.StandInAgentFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote machine is this one: a local SSH server runs the deployer's commands in a shell, in
 * a home folder of each test, and a JVM started for the run is the remote JVM.
 */
class RemoteAgentDeployerTest {
    private static final String USER = "profiler";
    private static final String PASSWORD = UUID.randomUUID().toString();

    @TempDir
    static Path dir;
    private static SshServer server;
    private static Process target;
    private static volatile Path home;

    private final List<RemoteAgentDeployer.DeployStage> stages = new ArrayList<>();

    @BeforeAll
    static void startServerAndTarget() throws Exception {
        System.setProperty("zendeno.config", dir.resolve("settings/config.xml").toString());
        JpenableStandIn.writeArchive(RemoteAgentDeployer.agentFileFor(CommonSettings.LINUX_X86),
                StandInAgentFixture.build(dir.resolve("agent").toFile()));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setCommandFactory((channel, command) -> {
            String inHome = "HOME='" + home + "'; export HOME; cd && " + command;
            return new ProcessShellFactory(inHome, "/bin/sh", "-c", inHome).createShell(channel);
        });
        server.start();
        target = ChildJvm.startTarget("remote-target");
    }

    @AfterAll
    static void stop() throws Exception {
        target.destroyForcibly();
        server.stop();
        System.clearProperty("zendeno.config");
    }

    @BeforeEach
    void newHome() throws Exception {
        home = Files.createTempDirectory(dir, "home");
    }

    private static SshSettings settings(String password) {
        SshSettings settings = new SshSettings();
        settings.setHost("127.0.0.1");
        settings.setPort(server.getPort());
        settings.setUser(USER);
        settings.setPassword(password);
        return settings;
    }

    private JvmProcess deployAndFindTarget(RemoteAgentDeployer deployer) throws Exception {
        deployer.deployAgent(null, (stage, done, total) -> stages.add(stage));
        for (JvmProcess jvm : deployer.listJvms()) {
            if (jvm.getId().equals(String.valueOf(target.pid()))) {
                return jvm;
            }
        }
        throw new AssertionError("the target JVM is not listed");
    }

    @Test
    void detectsPlatformUploadsAgentAndListsJvms() throws Exception {
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(new SshSession(settings(PASSWORD), null, new SshUserInteraction()));
        try {
            JvmProcess jvm = deployAndFindTarget(deployer);
            assertEquals(List.of(RemoteAgentDeployer.DeployStage.CHECKING, RemoteAgentDeployer.DeployStage.UNPACKING_AGENT),
                    stages.stream().filter(s -> s != RemoteAgentDeployer.DeployStage.UPLOADING_AGENT).toList());
            assertTrue(Files.isExecutable(home.resolve(".zendeno10/agent/b1_10.0/zendeno10/bin/jpenable")));
            assertFalse(Files.exists(home.resolve(".zendeno10/agent/b1_10.0/archive")));
            assertTrue(jvm.getDisplayName().contains("remote-target"), jvm.getDisplayName());
            // a second deploy finds the agent there and uploads nothing
            stages.clear();
            deployer.deployAgent(null, (stage, done, total) -> stages.add(stage));
            assertEquals(List.of(RemoteAgentDeployer.DeployStage.CHECKING), stages);
        } finally {
            deployer.close();
        }
    }

    @Test
    void attachesAndTunnelsAgentPort() throws Exception {
        SshTunnel tunnel = new SshTunnel(settings(PASSWORD), null, new SshUserInteraction());
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(tunnel);
        try {
            int port = deployer.attachAndGetPort(deployAndFindTarget(deployer));
            tunnel.connect(port);
            StringBuilder hello = new StringBuilder();
            for (int b = tunnel.readByte(); b != '\n'; b = tunnel.readByte()) {
                hello.append((char) b);
            }
            assertTrue(hello.toString().contains("HELLO"), hello.toString());
            assertTrue(hello.toString().contains(String.valueOf(target.pid())), hello.toString());
        } finally {
            deployer.close();
        }
    }

    @Test
    void fetchesHprofDumpOfRemoteJvm() throws Exception {
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(new SshSession(settings(PASSWORD), null, new SshUserInteraction()));
        File file = dir.resolve("remote.hprof").toFile();
        try {
            deployer.dumpHeap(deployAndFindTarget(deployer), file, false, (stage, done, total) -> stages.add(stage));
        } finally {
            deployer.close();
        }
        assertTrue(stages.contains(RemoteAgentDeployer.DeployStage.DOWNLOADING_HPROF));
        assertTrue(new String(Files.readAllBytes(file.toPath()), 0, 12, StandardCharsets.US_ASCII).startsWith("JAVA PROFILE"));
    }

    @Test
    void refusesWrongPassword() throws Exception {
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(new SshSession(settings("wrong"), null, new SshUserInteraction()));
        SshSession.SshException e = assertThrows(SshSession.SshException.class,
                () -> deployer.deployAgent(null, (stage, done, total) -> stages.add(stage)));
        assertTrue(e.getMessage().contains("authentication"), e.getMessage());
        assertFalse(Files.exists(home.resolve(".zendeno10")));
    }
}
