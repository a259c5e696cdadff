package com.zendeno.frontend.remote;

import com.zendeno.config.ssh.SshSettings;
import com.zendeno.standin.JpenableStandIn;
import com.zendeno.standin.StandInAgentFixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Makes this machine the remote one: an SSH server on a loopback port, with a user and password
 * made for the run, runs the commands it gets in a shell, in a fresh home folder; the stand-in
 * agent archive lies in the settings folder, as if downloaded before, made by the README's command
 * on a class path relative to the project's folder.
 */
public class LocalSshServer {
    public static final String USER = "profiler";
    public static final String PASSWORD = UUID.randomUUID().toString();

    private final Path dir;
    private final SshServer server = SshServer.setUpDefaultServer();
    private volatile Path home;

    /**
     * @param dir where the settings ("zendeno.config" points there), the agent and the homes go
     */
    public LocalSshServer(Path dir) throws Exception {
        this.dir = dir;
        System.setProperty("zendeno.config", dir.resolve("settings/config.xml").toString());
        Path project = Path.of("").toAbsolutePath();
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> project.relativize(Path.of(entry).toAbsolutePath()).toString())
                .collect(Collectors.joining(File.pathSeparator));
        Process archive = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dzendeno.config=" + System.getProperty("zendeno.config"), "-cp", classPath,
                JpenableStandIn.class.getName(), "--write-archive",
                StandInAgentFixture.build(dir.resolve("agent").toFile()).getPath()).inheritIO().start();
        if (archive.waitFor() != 0) {
            throw new IOException("the agent archive was not written");
        }
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setCommandFactory((channel, command) -> {
            String inHome = "HOME='" + home + "'; export HOME; cd && " + command;
            return new ProcessShellFactory(inHome, "/bin/sh", "-c", inHome).createShell(channel);
        });
        newHome();
        server.start();
    }

    /**
     * @return a new, empty home folder for the commands that follow
     */
    public Path newHome() throws Exception {
        home = Files.createTempDirectory(dir, "home");
        return home;
    }

    /**
     * @return the key the server shows
     */
    public PublicKey hostKey() throws Exception {
        return server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
    }

    public SshSettings settings(String password) {
        SshSettings settings = new SshSettings();
        settings.setHost("127.0.0.1");
        settings.setPort(server.getPort());
        settings.setUser(USER);
        settings.setPassword(password);
        return settings;
    }

    public void stop() throws Exception {
        server.stop();
        System.clearProperty("zendeno.config");
    }
}
