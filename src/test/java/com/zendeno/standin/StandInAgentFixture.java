package com.zendeno.standin;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zendeno.attach.JvmProcess;
import com.zendeno.common.Platform;
import com.zendeno.config.session.SessionType;
import com.zendeno.core.comm.impl.AgentProtocol;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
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
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Builds the agent stand-in as the code loads it (libjprofilerti.so with zendeno-standin.jar
 * beside it), starts JVMs to profile, and opens the profiler's window (under a display) on them.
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
     * Opens the profiler's window of an installation in dir: the agent stand-in in its agent
     * folder, its settings in dir/settings.
     */
    public static FrontendController openWindow(File dir) throws Exception {
        build(new File(dir, "dist/bin/" + Platform.getPlatformDirName(false)));
        System.setProperty("zendeno.baseDir", dir.getPath());
        System.setProperty("zendeno.config", new File(dir, "settings/config.xml").getPath());
        FrontendApplication.main(new String[0]);
        return FrontendApplication.getInstance().getLastFrame();
    }

    public static void closeWindow(FrontendController frame) throws Exception {
        EventQueue.invokeAndWait(frame::close);
        System.clearProperty("zendeno.baseDir");
        System.clearProperty("zendeno.config");
    }

    /**
     * Ends the window's session, if there is one, and closes the dialogs.
     */
    public static void endSession(FrontendController frame) throws Exception {
        EventQueue.invokeAndWait(() -> {
            if (frame.getSessionController().isConnected()) {
                frame.getSessionController().disconnect();
            }
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog) {
                    window.dispose();
                }
            }
        });
    }

    /**
     * Attaches the window's session to the JVM of the process, and waits until it is connected.
     */
    public static void attach(FrontendController frame, Process process) throws Exception {
        JvmProcess jvm = jvm(process);
        EventQueue.invokeAndWait(() -> {
            frame.getSession().setSessionType(SessionType.LOCAL_ATTACH);
            frame.getSessionController().setAttachableJvm(jvm);
        });
        EventQueue.invokeLater(frame::startSession);
        waitFor("connected", () -> frame.getSessionController().isConnected());
    }

    /**
     * @return the JVM of the process, once the attach API lists it
     */
    public static JvmProcess jvm(Process process) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
                if (descriptor.id().equals(String.valueOf(process.pid()))) {
                    return JvmProcess.forDescriptor(descriptor);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("JVM not listed");
    }

    /**
     * @return the first value found, on the event thread once the events before are handled, that
     *         is neither null nor false, within a minute
     */
    @SuppressWarnings("unchecked")
    public static <T> T waitFor(String what, Supplier<T> found) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        Object[] result = new Object[1];
        while (true) {
            EventQueue.invokeAndWait(() -> result[0] = found.get());
            if (result[0] != null && !Boolean.FALSE.equals(result[0])) {
                return (T) result[0];
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * @return the dialog with the title that is showing, or null
     */
    public static Dialog dialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof Dialog && title.equals(((Dialog) window).getTitle())) {
                return (Dialog) window;
            }
        }
        return null;
    }

    /**
     * @return the first component of the type in the container, a button with the text if text is
     *         given
     */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((javax.swing.AbstractButton) c).getText()))) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
