package com.zendeno.standin;

import com.zendeno.core.comm.impl.AgentProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Builds the agent stand-in as the code loads it (libjprofilerti.so with zendeno-standin.jar
 * beside it) and starts JVMs to profile.
 */
public class StandInAgentFixture {
    /**
     * @return the library, compiled with gcc from the shim's source on the class path
     */
    public static File build(File dir) throws IOException, InterruptedException, URISyntaxException {
        dir.mkdirs();
        File source = new File(dir, "agentshim.c");
        try (InputStream in = StandInAgentFixture.class.getResourceAsStream("/com/zendeno/standin/agentshim.c")) {
            Files.copy(in, source.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        File javaHome = new File(System.getProperty("java.home"));
        File library = new File(dir, "libjprofilerti.so");
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + new File(javaHome, "include"),
                "-I" + new File(javaHome, "include/linux"), "-o", library.getPath(), source.getPath(), "-ldl")
                .inheritIO().start();
        if (gcc.waitFor() != 0) {
            throw new IOException("gcc failed");
        }
        Path classes = new File(AgentStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "zendeno-standin.jar")))) {
            List<Path> files = new ArrayList<>();
            for (Class<?> c : new Class<?>[] {AgentStandIn.class, AgentProtocol.class}) {
                Path folder = classes.resolve(c.getPackage().getName().replace('.', '/'));
                try (var stream = Files.list(folder)) {
                    stream.filter(p -> p.getFileName().toString().startsWith(c.getSimpleName())).forEach(files::add);
                }
            }
            for (Path file : files) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
        return library;
    }

    /**
     * Starts a JVM that runs {@link ProfiledProgram} until it is destroyed.
     */
    public static Process startJvm(String... vmOptions) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(List.of(vmOptions));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ProfiledProgram.class.getName());
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    public static void stop(Process process) throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * A program to profile: it keeps allocating, and spends half its time in {@link #busy()}.
     */
    public static class ProfiledProgram {
        public static void main(String[] args) throws InterruptedException {
            List<byte[]> data = new ArrayList<>();
            while (true) {
                data.add(new byte[1024]);
                if (data.size() > 2000) {
                    data.clear();
                }
                Thread.sleep(2);
                busy();
            }
        }

        static void busy() {
            long end = System.nanoTime() + 2_000_000;
            while (System.nanoTime() < end) {
                // spinning
            }
        }
    }
}
