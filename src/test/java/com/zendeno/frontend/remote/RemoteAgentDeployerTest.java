/*
 * Runs RemoteAgentDeployer and SshSession against a LocalSshServer on loopback, with one server
 * and one target JVM for the whole class. startServerAndTarget points user.home into the temp
 * folder, so the known hosts file the session reads is the one storeKnownHost writes, and stop()
 * puts the old value back. Before each test a fresh remote home is made and the known hosts entry
 * is rewritten with the server's real key, which undoes any other key a previous test stored.
 * Deploy progress is collected into stages through the callback each test passes.
 */
package com.zendeno.frontend.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.ChildJvm;
import com.zendeno.attach.JvmProcess;
import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.ssh.SshUserInteraction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote machine is this one (see LocalSshServer), with a home folder for each test, and a
 * JVM started for the run is the remote JVM. The known hosts file of the user's home, a folder of
 * the run, holds the server's key. The attach through the tunnel, the HPROF dump and a
 * wrong password are RemoteWindowTest's.
 */
class RemoteAgentDeployerTest {
    /**
     * The random password the server accepts for its user.
     */
    private static final String PASSWORD = LocalSshServer.PASSWORD;

    @TempDir
    static Path dir;
    private static LocalSshServer ssh;
    private static Process target;
    private static String userHome;
    private Path home;

    private final List<RemoteAgentDeployer.DeployStage> stages = new ArrayList<>();

    @BeforeAll
    static void startServerAndTarget() throws Exception {
        ssh = new LocalSshServer(dir);
        target = ChildJvm.startTarget("remote-target");
        // setProperty returns the previous value, which stop() restores.
        userHome = System.setProperty("user.home", dir.resolve("user").toString());
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("user.home", userHome);
        target.destroyForcibly();
        ssh.stop();
    }

    @BeforeEach
    void newHome() throws Exception {
        home = ssh.newHome();
        storeKnownHost(ssh.hostKey());
    }

    /**
     * Makes the key the only one the known hosts file holds for the server's host and port.
     */
    private static void storeKnownHost(PublicKey key) throws Exception {
        SshSettings login = settings(PASSWORD);
        Path file = dir.resolve("user/.ssh/known_hosts");
        Files.createDirectories(file.getParent());
        // One line in the [host]:port form used for a host on a non-default port, then the key
        // type name and the Base64 of the key blob as sshj's buffer writes it.
        Files.writeString(file, "[" + login.getHost() + "]:" + login.getPort() + " " + KeyType.fromKey(key) + " "
                + Base64.getEncoder().encodeToString(new Buffer.PlainBuffer().putPublicKey(key).getCompactData()) + "\n");
    }

    private static SshSettings settings(String password) {
        return ssh.settings(password);
    }

    @Test
    void detectsPlatformUploadsAgentAndListsJvms() throws Exception {
        RemoteAgentDeployer deployer = new RemoteAgentDeployer(new SshSession(settings(PASSWORD), null, new SshUserInteraction()));
        try {
            deployer.deployAgent(null, (stage, done, total) -> stages.add(stage));
            // The target is picked out by its process id, which the listing gives as a string.
            JvmProcess jvm = deployer.listJvms().stream().filter(j -> j.getId().equals(String.valueOf(target.pid())))
                    .findFirst().orElseThrow();
            // UPLOADING_AGENT is removed before comparing, so the check holds however often the
            // upload reports progress; CHECKING must come before UNPACKING_AGENT.
            assertEquals(List.of(RemoteAgentDeployer.DeployStage.CHECKING, RemoteAgentDeployer.DeployStage.UNPACKING_AGENT),
                    stages.stream().filter(s -> s != RemoteAgentDeployer.DeployStage.UPLOADING_AGENT).toList());
            // The agent is unpacked under the fresh home with an executable jpenable, and the
            // uploaded archive is gone afterwards.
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
    void loginIsRefusedWhenTheServerKeyDiffersFromTheStoredOne() throws Exception {
        // A new EC key on the same curve as the server's host key: same key type, different key.
        // The cast requires the host key to be EC.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(((ECKey) ssh.hostKey()).getParams());
        storeKnownHost(generator.generateKeyPair().getPublic());
        // refused even where the user would accept a key not known yet
        SshSession session = new SshSession(settings(PASSWORD), null, new SshUserInteraction() {
            @Override
            public boolean acceptHostKey(String host, String keyType, String fingerprint) {
                return true;
            }
        });
        try {
            SshSession.SshException refused = assertThrows(SshSession.SshException.class, () -> session.execute("touch logged-in"));
            // The missing file shows the command never ran, beyond the error being reported.
            assertTrue(refused.getMessage().contains("host key"), refused.getMessage());
            assertFalse(Files.exists(home.resolve("logged-in")));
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
            // SU to root with an empty password; the target, started by this user, must still
            // appear in the list.
            deployer.setLogin(new RemoteAgentDeployer.LoginSettings(RemoteAgentDeployer.EscalationMode.SU, "root", ""));
            assertTrue(deployer.listJvms().stream().anyMatch(jvm -> jvm.getId().equals(String.valueOf(target.pid()))));
        } finally {
            deployer.close();
        }
    }
}
