/*
 * Connects to a local IDE plugin over a TCP socket and relays commands in both directions between
 * the IDE and the profiler frontend. startCommunicatorThread must run first: its daemon thread
 * completes the serializer handshake, which supplies the capabilities, and then reads commands
 * until the stream fails. Data requests are answered on that reader thread through the session's
 * graph request dispatcher. Every other command is handed to the Swing event thread, where it
 * starts profiling, opens snapshots, changes recording or shows views. Sessions are tracked by id
 * in a synchronized map of weak references to frontend controllers, and outgoing messages all pass
 * through sendCommand.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.ejt.framework.gui.ApplicationFrame
import com.ejt.framework.util.CommandLineParser
import com.zendeno.config.GlobalConfig
import com.zendeno.config.Session
import com.zendeno.config.jvm.JvmInstallation
import com.zendeno.config.session.SessionType
import com.zendeno.core.comm.CommandStreamException
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.FrontendController
import com.zendeno.frontend.MessageDialogs
import com.zendeno.frontend.jvms.JvmLookupException
import com.zendeno.frontend.jvms.check.home.JavaHomeChecker
import com.zendeno.frontend.view.CallGraphHost
import com.zendeno.frontend.callgraph.CallGraphView2
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.AttachProfilingCommand
import com.zendeno.integrations.commands.CancelCommand
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.CleanupCommand
import com.zendeno.integrations.commands.CleanupFrontendSessionCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.ConnectedCommand
import com.zendeno.integrations.commands.CreateHprofSessionCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.DisconnectedCommand
import com.zendeno.integrations.commands.FrontendViewKey
import com.zendeno.integrations.commands.LoadSnapshotCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.NeedsWindowActivation
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.commands.ProfilingCommand
import com.zendeno.integrations.commands.RemoteProfilingCommand
import com.zendeno.integrations.commands.SetProbeRecordingCommand
import com.zendeno.integrations.commands.SetRecordingCommand
import com.zendeno.integrations.commands.ShowAnalysisCommand
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowFrontendWindowCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.ide.CommandSerializer
import com.zendeno.integrations.ide.ConnectionRefusedException
import com.zendeno.integrations.ide.IdeSessionManager
import com.zendeno.integrations.util.ForegroundActivator
import com.zendeno.integrations.util.ForegroundWindow
import com.zendeno.integrations.util.ProcessId
import java.awt.EventQueue
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

/**
 * The port is the local port the IDE listens on. newWindowPending applies only to the first frame
 * chosen in obtainFrame, which then clears it.
 */
class IdeCommunicator(private val port: Int, private var newWindowPending: Boolean,
                      private val serializer: CommandSerializer) {

    /**
     * Holds a default Capabilities until the handshake replaces it, so the supports properties and
     * the IDE pid used for foreground permission reflect defaults before a connection exists.
     */
    private var capabilities: Capabilities = Capabilities()
    /**
     * Written on the event thread by registerFrame and read or removed on the reader thread, hence
     * the synchronized map. Weak references let closed controllers be collected, and
     * findSessionFrameById turns a collected reference into null.
     */
    private val sessionWindows: MutableMap<String, WeakReference<FrontendController>> = Collections.synchronizedMap(HashMap())
    /**
     * Passed to each graph request dispatcher so it can answer data requests off the reader
     * thread.
     */
    private val executors = Executors.newCachedThreadPool()

    /**
     * True from the handshake until the IDE's connection ends.
     */
    @Volatile
    var isConnected: Boolean = false
        private set

    /**
     * These three flags read whatever capabilities the IDE reported in the handshake.
     */
    val supportsSourceNavigation: Boolean
        get() = capabilities.isSourceNavigation

    val supportsBytecodeNavigation: Boolean
        get() = capabilities.isBytecodeNavigation

    val supportsDataHandler: Boolean
        get() = capabilities.isDataHandler

    companion object {
        /**
         * Read once at class load from the zendeno.debugIde system property; it only enables the
         * remote profiling trace line.
         */
        private val DEBUG_IDE = java.lang.Boolean.getBoolean("zendeno.debugIde")
        private val libraryPathPrefix = "-Djava.library.path="
    }

    fun startCommunicatorThread() {
        val thread = Thread({
            try {
                // Passing null to getByName yields the loopback address, so only an IDE on the
                // same machine can be reached.
                val socket = Socket(InetAddress.getByName(null), port)
                socket.use {
                    // The handshake has to finish before the connection counts as established,
                    // because later reads and writes go through the same serializer.
                    capabilities = serializer.initFromZendeNo(socket)
                    isConnected = true
                    try {
                        // Returns only by throwing, for example when the stream ends. The finally
                        // block clears the flag, and use closes the socket.
                        processIncomingCommands()
                    } finally {
                        isConnected = false
                    }
                }
            } catch (e: ConnectionRefusedException) {
                // A ConnectionRefusedException from connecting or from the handshake is reported
                // to the user as a plugin version mismatch. Any other exception is printed and the
                // thread ends without a retry.
                showPluginVersionMismatch()
            } catch (e: Exception) {
                e.printStackTrace(System.err)
            }
        }, "IDE communicator [port $port]")
        thread.priority = Thread.NORM_PRIORITY
        // Daemon status means this thread never keeps the JVM alive on its own.
        thread.isDaemon = true
        thread.start()
    }

    private fun showPluginVersionMismatch() {
        val controller = FrontendApplication.getInstance().activeFrame
        // If no frame is active, the controller is null and the notice is shown without a parent
        // window.
        MessageDialogs.showNotice(controller?.window, "Plugin version mismatch",
                "The plugin version of the IDE integration does not match with\n" +
                        "the version of ZendeNo. Please update the IDE Integration\n" +
                        "by choosing \"Session->IDE integrations\" from the main menu.", 0, null)
    }

    fun showIde(profilingCommand: AbstractProfilingCommand) {
        // Foreground permission is granted to the IDE before the command is sent, so that the IDE
        // can raise its own window.
        ensureDesktopIntegration()
        sendCommand(ShowIDECommand(profilingCommand.sessionId))
    }

    fun navigateTo(packageName: String, className: String, lineNumber: Int, isLocationExact: Boolean,
                   pathToFile: String?, sourceRoots: Array<String>?, moduleName: String?,
                   profilingCommand: AbstractProfilingCommand, isBytecodePreferred: Boolean) {
        ensureDesktopIntegration()
        val navigationCommand = NavigationCommand(packageName, className, lineNumber,
                isLocationExact, pathToFile, sourceRoots, moduleName, profilingCommand.sessionId,
                isBytecodePreferred)
        sendCommand(navigationCommand)
    }

    private fun ensureDesktopIntegration() {
        // Uses the IDE process id from the handshake capabilities.
        ForegroundWindow.allowForeground(capabilities.idePid) { isNativeHelperLoaded }
    }

    fun send(dataCommand: DataCommand<*>) {
        sendCommand(dataCommand)
    }

    /**
     * Failures are logged through IdeSessionManager and never reach the caller. This method is
     * called from both the reader thread and the event thread.
     */
    fun sendCommand(command: Command) {
        try {
            serializer.writeCommand(command)
        } catch (e: Exception) {
            IdeSessionManager.logError(e)
        }
    }

    fun sendCancelled(profilingCommand: AbstractProfilingCommand) {
        sendCommand(CancelCommand(profilingCommand.sessionId))
    }

    fun sendConnected(profilingCommand: AbstractProfilingCommand) {
        sendCommand(ConnectedCommand(profilingCommand.sessionId))
    }

    fun sendSnapshotSaved(profilingCommand: AbstractProfilingCommand) {
        sendCommand(SwitchToSnapshotCommand(profilingCommand.sessionId))
    }

    /**
     * More than a send: the session's frame is closed and its mapping dropped before the IDE is
     * told.
     */
    fun sendDisconnected(profilingCommand: AbstractProfilingCommand) {
        disconnectSession(profilingCommand.sessionId)
    }

    fun cleanup(profilingCommand: AbstractProfilingCommand) {
        sendCommand(CleanupCommand(profilingCommand.sessionId))
    }

    fun shutdown() {
        sendCommand(ShutdownCommand())
    }

    fun sendClassIds(ids: Collection<Long>) {
        // Sends no command itself. It only invalidates these class ids in the serializer's class
        // cache.
        serializer.invalidateClassCache(ids)
    }

    fun sendHprofSnapshot(profilingCommand: AbstractProfilingCommand, file: File, firstFlag: Boolean, secondFlag: Boolean) {
        sendCommand(CreateHprofSessionCommand(profilingCommand.sessionId, file, firstFlag, secondFlag))
    }

    private fun disconnectSession(sessionId: String) {
        // The frame is looked up and closed while its mapping still exists, then the mapping is
        // removed, and only then is the IDE notified.
        closeSession(sessionId)
        sessionWindows.remove(sessionId)
        val disconnectedCommand = DisconnectedCommand(sessionId)
        sendCommand(disconnectedCommand)
    }

    private fun processIncomingCommands() {
        while (true) {
            // A null result is skipped and the loop reads again.
            val command = serializer.readCommand()
            // Data requests are handled right here on the reader thread, not on the event thread.
            if (command is DataRequestCommand) {
                val sessionFrame = findSessionFrame(command)
                // Null when the session has no live frame or its controller provides no
                // dispatcher.
                val receiver = sessionFrame?.sessionController?.createGraphRequestDispatcher()
                if (receiver != null) {
                    try {
                        // Each reply is stamped with the request's session and request ids so that
                        // the IDE can match it to the request.
                        receiver.handle(command, executors) { it ->
                            it.sessionId = command.sessionId
                            it.requestId = command.requestId
                            sendCommand(it)
                        }
                    } catch (g: CommandStreamException) {
                        // A broken command stream ends the whole session rather than just this
                        // request.
                        disconnectSession(command.sessionId)
                    } catch (e: Exception) {
                        // Any other failure is returned to the IDE as an error reply that carries
                        // the same request id and the exception text.
                        val errorCommand = DataCommand.ErrorDataCommand(command.sessionId, command.requestId, e.toString())
                        sendCommand(errorCommand)
                        e.printStackTrace()
                    }
                } else {
                    // answered too, so the IDE side is not left waiting
                    sendCommand(DataCommand.ErrorDataCommand(command.sessionId, command.requestId, "the session is not open"))
                    disconnectSession(command.sessionId)
                }
            } else if (command != null) {
                if (command is AbstractProfilingCommand) {
                    // Any profiling command is answered at once, on the reader thread, with this
                    // frontend's process id, before its event-thread handling is queued.
                    sendCommand(PidCommand(ProcessId.getCurrentPid()))
                }
                // invokeLater keeps arrival order, so commands are processed on the event thread
                // in the order they were read. A command that matches none of the branches is
                // ignored.
                SwingUtilities.invokeLater {
                    // The annotation on the command's class decides whether the session window is
                    // raised before the command is handled.
                    if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
                        bringToFront(command)
                    }
                    if (command is ProfilingCommand) {
                        startProfiling(command)
                    } else if (command is RemoteProfilingCommand) {
                        startRemoteProfiling(command)
                    } else if (command is LoadSnapshotCommand) {
                        loadSnapshot(command)
                    } else if (command is AttachProfilingCommand) {
                        attachProfiling(command)
                    } else if (command is ShowErrorCommand) {
                        showError(command)
                    } else if (command is CleanupFrontendSessionCommand) {
                        closeSession(command.sessionId)
                    } else if (command is SetRecordingCommand) {
                        setRecording(command)
                    } else if (command is SetProbeRecordingCommand) {
                        setProbeRecording(command)
                    } else if (command is ShowAnalysisCommand) {
                        showAnalysis(command)
                    } else if (command is ShowFrontendWindowCommand) {
                        showFrontendWindow(command)
                    }
                }
            }
        }
    }

    private fun startProfiling(command: ProfilingCommand) {
        val settings = buildProfilingSettings(command)
        startWithSettings(command, settings)
    }

    private fun startRemoteProfiling(command: RemoteProfilingCommand) {
        val settings = buildRemoteSettings(command)
        if (DEBUG_IDE) {
            System.err.println("Remote profiling command for host ${command.host}, port ${command.port}")
        }
        startWithSettings(command, settings)
    }

    private fun attachProfiling(command: AttachProfilingCommand) {
        val settings = Session()
        // Attach sessions start from a fresh Session that only sets the session type and enables
        // the agent.
        settings.sessionType = SessionType.LOCAL_ATTACH
        settings.isAgentEnabled = true
        startWithSettings(command, settings)
    }

    private fun startWithSettings(command: AbstractProfilingCommand, settings: Session?) {
        // Null settings mean the Java home could not be used. The error dialog has already been
        // shown, and nothing further happens.
        if (settings != null) {
            // connect may return null; registerFrame then sends a cancel to the IDE instead of
            // registering.
            val controller = obtainFrame(command).connect(settings, command, this)
            registerFrame(command, controller)
            if (controller != null) {
                // After a successful connect, the hot spot view, if there is one, is refreshed.
                val perfPack = controller.hotSpotView
                perfPack?.refresh()
            }
        }
    }

    private fun loadSnapshot(command: LoadSnapshotCommand) {
        // A null controller from openSnapshot is likewise reported to the IDE as cancelled by
        // registerFrame.
        val controller = obtainFrame(command).openSnapshot(command, this)
        registerFrame(command, controller)
    }

    private fun obtainFrame(command: AbstractProfilingCommand): FrontendController {
        val frontendApplication = FrontendApplication.getInstance()
        // With a pending new window, the active frame is used and the command's isNewWindow is
        // ignored. For example, pending=true, isNewWindow=true and a ready active frame reuses
        // that frame. Without a pending window, isNewWindow=true always opens a new frame.
        var frame = if (newWindowPending) frontendApplication.activeFrame else frontendApplication.lastFrame
        if (!newWindowPending && command.isNewWindow || frame == null || !frame.isReady) {
            // A missing frame or one that is not ready is replaced by a newly opened frame in
            // every case.
            frame = frontendApplication.openNewFrame(false)
        }
        EventQueue.invokeLater(FrontendRefreshRunnable(frame))
        // Cleared so that only the first frame request after construction honors the pending
        // window.
        newWindowPending = false
        return frame
    }

    private fun registerFrame(command: AbstractProfilingCommand, controller: FrontendController?) {
        // On success, the session is mapped, the IDE receives ConnectedCommand, and only then does
        // the session start.
        if (controller != null) {
            sessionWindows.put(command.sessionId, WeakReference(controller))
            sendCommand(ConnectedCommand(command.sessionId))
            controller.startSession()
        } else {
            sendCancelled(command)
        }
    }

    private fun showError(command: ShowErrorCommand) {
        // The dialog has no parent window when the session has no live frame.
        MessageDialogs.showError(findWindow(command), command.message, null, 2)
    }

    private fun showAnalysis(command: ShowAnalysisCommand) {
        // Nothing happens when the frame, its view host or the call graph is missing.
        val sessionFrame = findSessionFrame(command)
        if (sessionFrame != null) {
            val viewHost = sessionFrame.viewHost
            if (viewHost != null) {
                val callGraphHost = viewHost.getView(CallGraphHost::class.java)
                val callGraph = callGraphHost?.callGraph
                callGraph?.showAnalysis(command)
            }
        }
    }

    private fun showFrontendWindow(command: ShowFrontendWindowCommand) {
        val frontendViewKey = command.frontendViewKey
        if (frontendViewKey != null) {
            // Only METHOD_GRAPH is handled; a null key does nothing.
            when (frontendViewKey) {

                FrontendViewKey.METHOD_GRAPH -> {
                    val callGraphViewClass = CallGraphView2::class.java
                    val sessionFrame = findSessionFrame(command)
                    val viewHost = sessionFrame?.viewHost
                    val viewContainer = viewHost?.viewContainer
                    if (sessionFrame != null && viewHost != null && viewContainer != null) {
                        viewContainer.showView(callGraphViewClass)
                    }
                }
            }
        }
    }

    private fun closeSession(sessionId: String?) {
        // The lookup happens on the calling thread, while the closing itself is deferred to the
        // event thread.
        val controller = findSessionFrameById(sessionId)
        // Frames are only closed on the event thread.
        val close = Runnable {
            // The isDisposed check keeps a second close request, for example a cleanup command
            // followed by a disconnect, from acting twice.
            if (controller != null && !controller.isDisposed) {
                controller.prepareForClose()
                // When this is the last open frame, the session is detached and the controller
                // disposed instead of the frame being closed. Otherwise the application closes the
                // frame.
                if (FrontendApplication.getInstance().openFrames.size == 1) {
                    controller.detachSession()
                    controller.dispose()
                } else {
                    FrontendApplication.getInstance().closeFrame(controller, true)
                }
            }
        }
        // Runs immediately when already on the event thread, and is queued otherwise.
        if (SwingUtilities.isEventDispatchThread()) close.run() else SwingUtilities.invokeLater(close)
    }

    private fun setRecording(command: SetRecordingCommand) {
        val controller = findSessionFrame(command)
        // Does nothing when the session has no live frame or no hot spot view.
        controller?.hotSpotView?.setRecording(command)
    }

    private fun setProbeRecording(command: SetProbeRecordingCommand) {
        val controller = findSessionFrame(command)
        controller?.hotSpotView?.setProbeRecording(command)
    }

    private fun bringToFront(command: Command) {
        // Foreground is requested for this process before the window is restored from its
        // iconified state and raised.
        ForegroundActivator.requestForeground()
        val window = findWindow(command)
        if (window != null) {
            if (window.state == Frame.ICONIFIED) {
                window.state = Frame.NORMAL
            }
            window.toFront()
        }
    }

    private fun buildProfilingSettings(command: ProfilingCommand): Session? {
        val javaHome = findOrAddJvm(command.javaHome)
        // A Java home that is unknown and cannot be registered aborts with an error dialog and a
        // null result.
        if (javaHome == null) {
            MessageDialogs.showError(findWindow(command), "JVM configuration error",
                    "The directory ${command.javaHome}\n" + "is not a usable Java home directory.", 0)
            return null
        }

        val settings = Session()
        settings.isAgentEnabled = true
        settings.name = command.sessionName
        settings.sourcePath = command.getSourcePath().map { it.toString() }
        // The entries are joined with the platform path separator, for example a:b on Unix.
        settings.classPath = command.getClassPath().joinToString(File.pathSeparator)
        settings.mainClass = command.mainClassOrJar
        settings.arguments = command.arguments
        // Besides returning the remaining arguments, this call appends any library path entries to
        // the settings.
        var jvmArguments = buildJvmArguments(command.jvmArguments, settings)
        settings.vmParameters = jvmArguments
        // A null working directory selects the default. Otherwise the given directory is stored
        // and the default is turned off.
        if (command.workingDirectory == null) {
            settings.isDefaultWorkingDirectory = true
        } else {
            settings.isDefaultWorkingDirectory = false
            settings.workingDirectory = command.workingDirectory.toString()
        }
        settings.javaHome = javaHome
        return settings
    }

    private fun buildRemoteSettings(command: RemoteProfilingCommand): Session {
        val settings = Session()
        settings.isAgentEnabled = true
        settings.sessionType = SessionType.REMOTE_ATTACH
        settings.name = command.sessionName
        settings.sourcePath = command.getSourcePath().map { it.toString() }
        settings.classPath = command.getClassPath().joinToString(File.pathSeparator)
        settings.port = command.port
        // A null host leaves the Session's default host in place.
        if (command.host != null) {
            settings.host = command.host
        }
        return settings
    }

    // Library path entries go into the settings, all other arguments are quoted and joined again
    private fun buildJvmArguments(jvmArguments: String, settings: Session): String {
        // Example: if the split yields -Xmx1g and -Djava.library.path=/a:/b on Unix, libraryPaths
        // gains /a and /b, and the result is "-Xmx1g" wrapped in double quotes.
        val argList = ArrayList<String>()
        CommandLineParser.splitArguments(argList, jvmArguments)
        val remainingArguments = ArrayList<String>()
        for (argument in argList) {
            if (argument.startsWith(libraryPathPrefix)) {
                val libraryPath = argument.substring(libraryPathPrefix.length)
                // An empty value after the prefix still adds one empty entry, because splitting an
                // empty string yields a single empty element.
                settings.libraryPaths.addAll(libraryPath.split(File.pathSeparator))
            } else {
                remainingArguments.add(argument)
            }
        }
        // Each argument is wrapped in double quotes and the results are joined with single spaces.
        // No remaining arguments yields an empty string.
        return remainingArguments.joinToString(" ") { "\"" + it + "\"" }
    }

    /**
     * Returns the stored javaHome string of the configured installation whose canonical path
     * matches the given one, or registers a new installation and saves the global configuration.
     * The result is null when canonicalization fails or the directory cannot be used as a JVM.
     */
    private fun findOrAddJvm(javaHomeFile: File): String? {
        try {
            val javaHome = javaHomeFile.canonicalFile
            val appInfo = GlobalConfig.getInstance()
            val installations = appInfo.jvmSettings.installations
            for (existingInstallation in installations) {
                try {
                    // An installation whose path cannot be canonicalized is skipped and does not
                    // stop the search.
                    if (javaHome == File(existingInstallation.javaHome).canonicalFile) {
                        return existingInstallation.javaHome
                    }
                } catch (e: IOException) {
                }

            }
            try {
                // Receives the directory as given, not its canonical form.
                val jvmInstallation = createJvmInstallation(javaHomeFile)
                // The new installation takes the global default settings before it is stored.
                jvmInstallation.settings = appInfo.defaultSettings
                installations.add(jvmInstallation)
                appInfo.save()
                return jvmInstallation.javaHome
            } catch (e: JvmLookupException) {
                return null
            }

        } catch (e: IOException) {
            return null
        }

    }

    private fun createJvmInstallation(jvmDir: File): JvmInstallation {
        val jvmInstallation = JvmInstallation()
        // For a directory named jre in any case, the parent is tried first. For example,
        // /opt/jdk/jre is checked as /opt/jdk, and the directory itself is used only if the parent
        // is not valid.
        if (jvmDir.name.equals("jre", ignoreCase = true)) {
            val parentFile = jvmDir.parentFile
            jvmInstallation.javaHome = parentFile?.toString()
            if (probeJvm(jvmInstallation).isValid) {
                return jvmInstallation
            }
        }
        // Falls back to the given directory, overwriting any javaHome set for the parent. A path
        // that is not a directory throws here.
        if (jvmDir.isDirectory) {
            jvmInstallation.javaHome = jvmDir.toString()
            if (probeJvm(jvmInstallation).isValid) {
                return jvmInstallation
            } else {
                throw JvmLookupException("$jvmDir is not a usable JVM")
            }
        } else {
            throw JvmLookupException("$jvmDir cannot be found")
        }
    }

    private fun probeJvm(jvmInstallation: JvmInstallation): JavaHomeChecker {
        // Runs the check synchronously and without verbose output; callers read isValid from the
        // returned checker.
        val probe = JavaHomeChecker(jvmInstallation, false)
        probe.setVerbose(false)
        probe.run()
        return probe
    }

    private fun findWindow(command: Command): ApplicationFrame? {
        val controller = findSessionFrame(command)
        return controller?.window
    }

    private fun findSessionFrame(command: Command): FrontendController? {
        return findSessionFrameById(command.sessionId)
    }

    private fun findSessionFrameById(sessionId: String?): FrontendController? {
        // Returns null when the id has no entry or its controller has been collected.
        val ref = sessionWindows.get(sessionId)
        val controller = ref?.get()
        val sessionCommand = controller?.profilingCommand
        // A controller that now belongs to a different session is rejected. For example, a frame
        // registered under id a and later reused for session b makes a lookup of a return null.
        return if (sessionCommand?.sessionId == sessionId) controller else null
    }

}
