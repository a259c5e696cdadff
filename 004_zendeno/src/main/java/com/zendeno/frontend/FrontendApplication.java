package com.zendeno.frontend;

import com.ejt.framework.util.InstallLocator;
import com.zendeno.common.CommonConfig;
import com.zendeno.common.CommonSettings;
import com.zendeno.config.jvm.JvmInstallation;

import com.ejt.framework.gui.ApplicationFrame;
import com.zendeno.config.Session;
import com.zendeno.config.session.SessionType;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The profiler's front end as a whole: its configuration and its installation.
 */
public class FrontendApplication {
    /** The build, in the names of the agent archives' cache and remote folders. */
    public static final String BUILD_TAG = "b1";

    private static final FrontendApplication INSTANCE = new FrontendApplication();

    private File installDir;
    private boolean headless;
    private File logFile;
    private final List<FrontendController> frames = new ArrayList<>();

    public static FrontendApplication getInstance() {
        return INSTANCE;
    }

    /**
     * The first step of every start: the shared configuration.
     */
    public static void configure() {
        CommonConfig.init();
    }

    /**
     * Finds the installation: the folder above the one the front end's classes or JAR lie in.
     */
    public static void prepareEnvironment() {
        INSTANCE.installDir = InstallLocator.forClass(FrontendApplication.class).getInstallDir().getParentFile();
    }

    /**
     * The folder dist/bin/<platform descriptor> of the installation, which holds the agent library
     * for the JVM's bitness on this platform (the build lays it out there); null when the agent is
     * not built for this platform.
     */
    public File getPlatformDir(JvmInstallation jvm) {
        CommonSettings settings = CommonSettings.get();
        if (settings == null)
            return null;
        return new File(installDir, "dist" + File.separator + "bin" + File.separator + settings.getDescriptor(jvm.is64Bit()));
    }

    /**
     * Starts the profiler's window: {@code [-headless] [-log=<file>] [-ide <port> <max version>
     * <min version>] [<snapshot file>]}. It opens with a local attach session, or with the snapshot
     * file given; with -ide it takes the commands of the IDE that listens on the port.
     */
    public static void main(String[] args) throws Exception {
        configure();
        prepareEnvironment();
        File snapshot = null;
        com.zendeno.frontend.descriptor.kryo.convert.IdeCommunicator ideCommunicator = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals(com.zendeno.integrations.ide.ProfilerConnection.ideFlag) && i + 3 < args.length) {
                // started by the IDE: -ide <port> <maximum version> <minimum version>
                ideCommunicator = new com.zendeno.frontend.descriptor.kryo.convert.IdeCommunicator(
                        Integer.parseInt(args[i + 1]), true, new com.zendeno.integrations.ide.ProfilerConnection(
                        com.zendeno.frontend.descriptor.kryo.convert.DescriptorSerializerFactory.createConfig(),
                        Integer.parseInt(args[i + 2]), Integer.parseInt(args[i + 3])));
                i += 3;
            } else if (arg.equals("-headless")) {
                INSTANCE.headless = true;
            } else if (arg.startsWith("-log=")) {
                INSTANCE.logFile = new File(arg.substring(5));
                PrintStream log = new PrintStream(new FileOutputStream(INSTANCE.logFile, true), true);
                System.setOut(log);
                System.setErr(log);
            } else if (arg.startsWith("-")) {
                System.err.println("usage: FrontendApplication [-headless] [-log=<file>] [-ide <port> <max version> <min version>] [<snapshot file>]");
                System.exit(1);
            } else {
                snapshot = new File(arg);
            }
        }
        try {
            com.zendeno.attach.AgentPaths.initialize();
        } catch (com.zendeno.attach.AgentPaths.AttachException e) {
            MessageDialogs.showMessage(null, e.getTitle(), e.getMessage(), 2);
        }
        File file = snapshot;
        EventQueue.invokeAndWait(() -> {
            FrontendController controller = INSTANCE.getController(true);
            if (file != null) {
                controller.openSnapshot(file.getPath());
            }
        });
        if (ideCommunicator != null) {
            ideCommunicator.startCommunicatorThread();
        }
    }

    /**
     * @param newWindow whether to open a new window even if one is open
     * @return the active window's controller, or the one of a new window
     */
    public FrontendController getController(boolean newWindow) {
        FrontendController frame = newWindow ? null : getActiveFrame();
        return frame != null ? frame : openNewFrame(false);
    }

    /**
     * Opens a window with a local attach session.
     *
     * @param hidden whether the window stays hidden until it is shown; in headless mode it always
     *            does
     */
    public FrontendController openNewFrame(boolean hidden) {
        FrontendController frame = new FrontendController(new Session(1, "Local attach", SessionType.LOCAL_ATTACH));
        synchronized (frames) {
            frames.add(frame);
        }
        if (!hidden && !headless) {
            frame.show();
        }
        return frame;
    }

    /**
     * @return the window activated last, else the one opened last, or null if none is open
     */
    public FrontendController getActiveFrame() {
        synchronized (frames) {
            for (FrontendController frame : frames) {
                if (frame.getWindow() == ApplicationFrame.getActive()) {
                    return frame;
                }
            }
        }
        return getLastFrame();
    }

    public FrontendController getLastFrame() {
        synchronized (frames) {
            return frames.isEmpty() ? null : frames.get(frames.size() - 1);
        }
    }

    public List<FrontendController> getOpenFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /**
     * Forgets a window.
     *
     * @param closeWindow whether the window is to be closed, too
     */
    public void closeFrame(FrontendController frame, boolean closeWindow) {
        synchronized (frames) {
            if (!frames.remove(frame)) {
                return;
            }
        }
        if (closeWindow) {
            frame.close();
        }
    }

    /**
     * @return how a snapshot's HPROF heap dump is read when no window asks
     */
    public com.zendeno.core.hprof.HprofParsing getSnapshotParsing() {
        return com.zendeno.core.hprof.HprofParsing.NONE;
    }

    /**
     * @return the HPROF file read with a snapshot when no window asks, or null
     */
    public File getSnapshotHprofFile() {
        return null;
    }

    /**
     * @return whether the profiler runs without its window, with no dialogs
     */
    public boolean isHeadless() {
        return headless;
    }

    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    /**
     * @return the file that stdout and stderr go to, or null if they go to the terminal
     */
    public File getLogFile() {
        return logFile;
    }

    /**
     * Called when a session has saved a snapshot; without a window the file is printed.
     */
    public void snapshotSaved(File file) {
        if (headless) {
            System.out.println("Snapshot saved: " + file);
        }
    }
}
