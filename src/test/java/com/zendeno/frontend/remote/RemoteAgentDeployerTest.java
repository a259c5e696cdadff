package com.zendeno.frontend.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.ChildJvm;
import com.zendeno.attach.JvmProcess;
import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.ssh.SshUserInteraction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote machine is this one (see LocalSshServer), with a home folder for each test, and a
 * JVM started for the run is the remote JVM. The attach through the tunnel, the HPROF dump and a
 * wrong password are RemoteWindowTest's.
 */
class RemoteAgentDeployerTest {
    private static final String PASSWORD = LocalSshServer.PASSWORD;

    @TempDir
    static Path dir;
    private static LocalSshServer ssh;
    private static Process target;
    private Path home;

    private final List<RemoteAgentDeployer.DeployStage> stages = new ArrayList<>();

    @BeforeAll
    static void startServerAndTarget() throws Exception {
        ssh = new LocalSshServer(dir);
        target = ChildJvm.startTarget("remote-target");
    }

    @AfterAll
    static void stop() throws Exception {
        target.destroyForcibly();
        ssh.stop();
    }

    @BeforeEach
    void newHome() throws Exception {
        home = ssh.newHome();
    }

    private static SshSettings settings(String password) {
        return ssh.settings(password);
    }

    @Test
    void detectsPlatformUploadsAgentAndListsJvms() throws Exception {
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(new SshSession(settings(PASSWORD), null, new SshUserInteraction()));
        try {
            deployer.deployAgent(null, (stage, done, total) -> stages.add(stage));
            JvmProcess jvm = deployer.listJvms().stream().filter(j -> j.getId().equals(String.valueOf(target.pid())))
                    .findFirst().orElseThrow();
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
    void executeReturnsOutputAfterMuchErrorOutput() throws Exception {
        SshSession session = new SshSession(settings(PASSWORD), null, new SshUserInteraction());
        try {
            // more on stderr than the channel window holds, before the output ends
            SshSession.CommandResult result = assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> session.execute("head -c 4000000 /dev/zero >&2; echo done"));
            assertEquals("done\n", result.getOutput());
        } finally {
            session.close();
        }
    }

    @Test
    void listsJvmsAsUserSwitchedToBySu() throws Exception {
        // su asks root for no password; another user would need one
        Assumptions.assumeTrue(System.getProperty("user.name").equals("root"));
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(new SshSession(settings(PASSWORD), null, new SshUserInteraction()));
        try {
            deployer.deployAgent(null, (stage, done, total) -> stages.add(stage));
            deployer.setLogin(new RemoteAgentDeployer.LoginSettings(RemoteAgentDeployer.EscalationMode.SU, "root", ""));
            assertTrue(deployer.listJvms().stream().anyMatch(jvm -> jvm.getId().equals(String.valueOf(target.pid()))));
        } finally {
            deployer.close();
        }
    }
}
