package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.CancelCommand
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.CleanupCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.ConnectedCommand
import com.zendeno.integrations.commands.CreateHprofSessionCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.DisconnectedCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.NeedsWindowActivation
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.commands.SyncRecordingsCommand
import com.zendeno.integrations.handlers.BytecodeNavigationHandler
import com.zendeno.integrations.handlers.CanceledHandler
import com.zendeno.integrations.handlers.CleanupHandler
import com.zendeno.integrations.handlers.ErrorHandler
import com.zendeno.integrations.handlers.NavigationHandler
import com.zendeno.integrations.config.AgentSettings
import com.zendeno.integrations.protocol.LegacyIDESerializer
import com.zendeno.integrations.util.ForegroundWindow
import com.zendeno.integrations.util.ProcessId
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.CountDownLatch

class IdeSessionManager @JvmOverloads constructor(
        val errorHandler: ErrorHandler,
        val navigationHandler: NavigationHandler? = null,
        val bytecodeNavigationHandler: BytecodeNavigationHandler? = null,
        val canceledHandler: CanceledHandler? = null,
        val showIdeHandler: ((sessionId: String) -> Unit)? = null,
        val connectedHandler: ((sessionId: String) -> Unit)? = null,
        val disconnectedHandler: ((sessionId: String) -> Unit)? = null,
        val shutdownHandler: (() -> Unit)? = null,
        val dataHandler: ((DataCommand<*>) -> Unit)? = null,
        val syncRecordingsHandler: ((SyncRecordingsCommand) -> Unit)? = null,
        val switchToSnapshotHandler: ((sessionId: String) -> Unit)? = null,
        val createHprofHandler: ((CreateHprofSessionCommand) -> Unit)? = null
) {

    var executablePath: String? = null
        set(value) {
            // On macOS a directory value is mapped to the bundled zendeno.sh if that exists,
            // otherwise to macos/zendeno.sh next to it. Any other value is kept as given.
            field = if (value != null) {
                if (AgentSettings.isMac()) {
                    val binaryPath = File(value)
                    val path = File(binaryPath, "Contents/Resources/app/bin/macos/zendeno.sh")
                    // olderPath is resolved against the parent of the given directory. For
                    // "/A/ZendeNo.app", it is tried as
                    // "/A/ZendeNo.app/Contents/Resources/app/bin/macos/zendeno.sh" first, then as
                    // "/A/macos/zendeno.sh".
                    val olderPath = File(binaryPath.parentFile, "macos/zendeno.sh")
                    if (binaryPath.isDirectory && path.isFile) {
                        path.absolutePath
                    } else if (binaryPath.isDirectory && olderPath.isFile) {
                        olderPath.absolutePath
                    } else {
                        value
                    }
                } else {
                    value
                }
            } else {
                null
            }
            // helper is rebuilt from the resolved path on every assignment, so initSerializer
            // picks its serializer type from the path set last.
            helper = VersionInfo(field)
        }

    /**
     * These are one-shot callbacks keyed by request id; processCommands removes an entry when its
     * response arrives. Iterating a synchronizedMap needs its own lock, which is why
     * resetConnection wraps the loop in synchronized(dataHandlers).
     */
    var dataHandlers: MutableMap<Int, (DataCommand<*>) -> Unit> = Collections.synchronizedMap(HashMap())
    /**
     * The latches of sendDataRequestAndWait by request id, so that resetConnection can release
     * the requests whose callbacks it drops.
     */
    private val waitingRequests: MutableMap<Int, CountDownLatch> = Collections.synchronizedMap(HashMap())
    /**
     * It is replaced only through the executablePath setter; its isPreJava9 result decides which
     * serializer initSerializer creates.
     */
    var helper: VersionInfo = VersionInfo(null)
        private set

    /**
     * The handlers run on the reader thread and are cleared afterwards, so each added handler runs
     * at most once, on the next cleanup, cancel, connect, disconnect, snapshot, sync or hprof
     * command.
     */
    private val cleanupHandlers: MutableList<CleanupHandler> = ArrayList()
    /**
     * This is set by acceptConnection and cleared only by resetConnection. Being non-null is what
     * makes startSession and sendDataRequest treat ZendeNo as connected.
     */
    private var socket: Socket? = null
    /**
     * Commands given while a launched ZendeNo has not yet connected and taken the first command;
     * null while no launch waits. Guarded by the lock of this object, as socket is.
     */
    private var pendingCommands: MutableList<AbstractProfilingCommand>? = null
    /**
     * It is replaced under the lock by launchZendeNo and resetConnection, but read without the
     * lock by writers and by the reader loop; volatile makes the replacement visible to them.
     */
    @Volatile
    private var serializer: CommandSerializer? = null
    /**
     * Data callbacks run here, so a slow callback does not stall the reader loop that also
     * dispatches the other commands.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * The reader loop sets it from PidCommand, and activateWindow passes it to
     * ForegroundWindow.allowForeground.
     */
    private var pid = 0

    fun addCleanupHandler(cleanupHandler: CleanupHandler) {
        cleanupHandlers.add(cleanupHandler)
    }

    /**
     * It returns true when the command was queued, written, or handed to a background connect,
     * even if that later fails; false comes only from a missing port or a failed launch.
     * retry=true allows one relaunch when the first write fails.
     */
    fun sendCommand(command: AbstractProfilingCommand): Boolean {
        return startSession(command, true)
    }

    // Blocks until the response has arrived or the connection has been reset; in the latter case
    // the receiver is not called.
    // It returns true on success and false if the IDE cannot accept commands.
    fun sendDataRequestAndWait(command: DataRequestCommand, receiver: (DataCommand<*>) -> Unit): Boolean {
        // The latch is registered before the request is sent, so a resetConnection that happens
        // during or right after the send can already find and release it.
        val latch = CountDownLatch(1)
        var result: DataCommand<*>? = null

        // The await has no timeout. It returns after the registered callback has counted down
        // the latch, which also makes the write to result visible here, or after resetConnection
        // has dropped the callback and counted down the latch, which leaves result null.
        waitingRequests[command.requestId] = latch
        if (sendDataRequest(command) { response ->
                    result = response
                    latch.countDown()
                }) {
            latch.await()
            // The entry is removed only after the wait; the callback does not remove it itself.
            waitingRequests.remove(command.requestId)
            val response = result
            if (response != null) {
                receiver(response)
            }
            return true
        } else {
            // On failure sendDataRequest has already removed its callback, so only the latch entry
            // is left to drop here.
            waitingRequests.remove(command.requestId)
            return false
        }
    }

    fun sendDataRequest(command: DataRequestCommand, function: ((DataCommand<*>) -> Unit)? = null): Boolean {
        // Only reading the socket happens under the lock; the write happens outside it. Unlike
        // sendCommand, this never launches ZendeNo and returns false while disconnected.
        val s = synchronized(this) { socket }
        if (s != null) {
            try {
                if (function != null) {
                    // The callback is stored before writing, so a response that arrives quickly
                    // finds it. Without a callback the response goes to dataHandler instead.
                    dataHandlers[command.requestId] = function
                }
                writeCommandToIde(command)
                return true
            } catch (e: Throwable) {
                // Any failure, including a missing serializer, undoes the registration so no stale
                // callback stays keyed by this request id.
                dataHandlers.remove(command.requestId)
                return false
            }
        } else {
            return false
        }
    }

    /**
     * It writes without checking for a socket. With no serializer, getSerializer throws, and the
     * exception is only passed to logError.
     */
    fun sendCommandQuietly(command: Command) {
        try {
            writeCommandToIde(command)
        } catch (ex: Throwable) {
            logError(ex)
        }
    }

    private fun writeCommandToIde(command: Command) {
        // Commands marked NeedsWindowActivation first allow the ZendeNo process to take the
        // foreground. pid stays 0 until a PidCommand arrives.
        if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
            activateWindow()
        }
        // Exceptions propagate; each caller decides whether to log, reset, retry, or return false.
        getSerializer().writeCommand(command)
    }

    /**
     * On macOS no helper is run and javaHome is unused. Elsewhere the helper gets "local",
     * javaHome and two "false" flags.
     */
    fun getLocalVmParameters(javaHome: String): String? {
        return if (AgentSettings.isMac()) {
            buildMacAgentArgument()
        } else {
            val arguments = listOf("local", javaHome, "false", "false")
            runVmParametersHelper(arguments)
        }
    }

    private fun buildMacAgentArgument(): String? {
        val executablePath = executablePath
        if (isExecutableValid() && executablePath != null) {
            // The agent directory is the executable's parent if that is named macos, otherwise a
            // macos child of it. For "/x/bin/zendeno.sh" this gives "/x/bin/macos".
            val binPath = File(executablePath).parentFile?.let {
                if (it.name != "macos") { File(it, "macos") } else it
            }
            return if (binPath != null) {
                "-agentpath:${binPath.absolutePath}/libjprofilerti.jnilib=\${PARAM}"
                    .let { if (' ' in it) """"$it"""" else it }
            } else {
                null
            }
        } else {
            return null
        }
    }

    fun queryRemoteVmParameters(os: String, vendor: String, version: String,
                                is64Bit: Boolean, preJava9: Boolean): String? {
        // The two booleans become the strings "true" or "false", followed by two fixed "false"
        // flags.
        val arguments = listOf("remote", os, vendor, version, if (is64Bit) "true" else "false",
                               if (preJava9) "true" else "false", "false", "false")

        return runVmParametersHelper(arguments)
    }

    /**
     * The helper path is computed before validation; findHelperExecutable returns null for a null
     * path, and isExecutableValid then reports the problem.
     */
    private fun runVmParametersHelper(arguments: List<String>): String? {
        val helperPath = findHelperExecutable(executablePath)
        if (isExecutableValid() && helperPath != null) {
            val p = startProcess(helperPath, arguments, "ZendeNo VM parameters helper") ?: return null
            val outputLines: MutableList<String> = ArrayList()
            val errorLines: MutableList<String> =  ArrayList()
            // Both pipes are drained on their own threads so the helper cannot block writing
            // output while waitFor waits for it to exit.
            val error = readStreamAsync(errorLines, p.errorStream)
            val output = readStreamAsync(outputLines, p.inputStream)
            try {
                p.waitFor()
                output.join()
                error.join()
            } catch (ex: InterruptedException) {
            }
            // A non-zero exit shows the helper's stdout, then its stderr, in one message and
            // yields null.
            if (p.exitValue() != 0) {
                val msg = StringBuffer("An error occurred when trying to obtain information about the selected JVM:\n")
                appendLines(outputLines, msg)
                appendLines(errorLines, msg)
                showError(msg.toString(), null)
                return null
            } else {
                // The first line starting with the prefix wins. "VMARGS: -Dx=1" yields "-Dx=1". If
                // there is no such line, an error is shown and null is returned.
                val resultLine = outputLines.find { it.startsWith(vmArgsPrefix) }
                val result = resultLine?.substring(vmArgsPrefix.length)
                if (result == null) {
                    showError("Error when reading output of ZendeNo VM parameters helper",
                              Exception())
                }
                return result
            }
        } else {
            return null
        }
    }

    private fun findHelperExecutable(executablePath: String?): String? {
        if (executablePath == null) {
            return null
        }
        // The ".exe" test ignores case and trailing whitespace, so "ZendeNo.EXE " gives the suffix
        // ".exe".
        val suffix = if (executablePath.trim { it <= ' ' }.lowercase().endsWith(".exe")) ".exe" else ""
        val executableParentDir = File(executablePath).parentFile?.let {
            // On macOS the helper is looked for one directory higher than the executable's own
            // directory.
            if (AgentSettings.isMac()) { it.parentFile } else { it }
        }
        val olderHelperExecutable = File(File(executableParentDir, helperName), "$argumentsName$suffix")
        // "helper/arguments[.exe]" is preferred if it is a file. Otherwise "arguments[.exe]" in
        // the same directory is returned without checking that it exists; startProcess then
        // reports a failure to start.
        return if (olderHelperExecutable.isFile) {
            olderHelperExecutable.path
        } else {
            val helperExecutable = File(executableParentDir, "$argumentsName$suffix")
            helperExecutable.path
        }
    }

    private fun appendLines(lines: List<String>, msg: StringBuffer) {
        // A blank line separates each non-empty block from the text before it; empty lists add
        // nothing.
        if (lines.isNotEmpty()) {
            msg.append('\n')
            for (line in lines) {
                msg.append(line)
                msg.append('\n')
            }
        }
    }

    // Reads the stream on a new thread; the lines are collected only if a target list is given.
    private fun readStreamAsync(target: MutableList<String>?, stream: InputStream): Thread {
        val t = Thread {
            try {
                // With a null target the lines are read and thrown away, which only keeps the pipe
                // drained. An IOException ends the thread quietly.
                stream.bufferedReader().forEachLine { line -> target?.add(line) }
            } catch (ex: IOException) {
            }
        }
        t.start()
        return t
    }

    /**
     * Holding the lock makes the choice between queueing, launching and sending atomic with
     * acceptConnection, resetConnection and the flush of queued commands in connectInBackground.
     */
    @Synchronized
    private fun startSession(command: AbstractProfilingCommand, retry: Boolean): Boolean {
        val currentSocket = socket
        val waitingCommands = pendingCommands
        if (waitingCommands != null) {
            // The launched ZendeNo gets the command after the one that launched it.
            waitingCommands.add(command)
        } else if (currentSocket == null) {
            // This uses the local range. -1 means 100 random tries found no bindable port.
            val port = findPort(false)
            if (port == -1) {
                showError("Could not find an unused local port", Exception())
                return false
            }
            if (launchZendeNo(port)) {
                // The empty list is set before the background thread starts, so later calls queue
                // instead of launching a second ZendeNo.
                pendingCommands = ArrayList()
                connectInBackground(command, retry, port)
            } else {
                return false
            }
        } else {
            activateWindow()
            // The result of initAndSend is ignored here; a failed write has already been handled
            // inside it, by a retry or an error message.
            initAndSend(command, currentSocket, retry)
        }
        return true
    }

    private fun activateWindow() {
        ForegroundWindow.allowForeground(pid, WindowActivation.current())
    }

    private fun connectInBackground(command: AbstractProfilingCommand, retry: Boolean, port: Int) {
        Thread {
            try {
                // This blocks without a timeout until ZendeNo connects, and it publishes the
                // socket before the handshake.
                val s = acceptConnection(port)
                if (s != null) {
                    try {
                        val c = Capabilities(ProcessId.getCurrentPid(),
                                             navigationHandler != null,
                                             bytecodeNavigationHandler != null,
                                             dataHandler != null)
                        // The handshake sends the current process id and which optional callbacks
                        // exist. If it fails, no command is sent and the finally block resets the
                        // connection. The commands given during the launch follow the first one; a
                        // failed send drops those after it.
                        if (getSerializer().initFromIDE(s, c)) {
                            if (initAndSend(command, s, retry) && synchronized(this) {
                                        // The queue is taken and set to null inside the lock.
                                        // Commands given after this point go directly to the
                                        // socket, and they wait for the lock until the queued ones
                                        // have been written, which keeps their order.
                                        val waitingCommands = pendingCommands.orEmpty()
                                        pendingCommands = null
                                        waitingCommands.all { initAndSend(it, s, retry) }
                                    }) {
                                // This returns only when reading or handling a command throws,
                                // which is how the end of the connection shows up.
                                processCommands()
                            }
                        }
                    } catch (ex: Exception) {
                        showError("Could not connect to ZendeNo", ex)
                    } finally {
                        // The reset takes effect only if s is still the current socket.
                        resetConnection(s)
                    }
                } else {
                    synchronized(this) {
                        // When binding or accepting fails there is no socket to reset, so clearing
                        // the queue is what lets the next startSession launch again.
                        pendingCommands = null
                    }
                }
            } catch (ex: Throwable) {
                logError(ex)
            }
        }.start()
    }

    /**
     * Each failure is reported through showError, so callers can just return null or false.
     */
    private fun isExecutableValid(): Boolean {
        if (executablePath == null) {
            showError("ZendeNo executable is null", NullPointerException())
            return false
        }
        if (!File(executablePath!!).exists()) {
            showError("ZendeNo executable not found.", FileNotFoundException(executablePath))
            return false
        }
        return true
    }

    private fun startProcess(executablePath: String, arguments: List<String>, name: String): Process? {
        val cmdLine: List<String>
        // The ".exe" test here is case-sensitive. Any other path is run through /bin/sh and fails
        // early if that shell is missing.
        if (!executablePath.endsWith(".exe")) {
            if (!File(shellPath).exists()) {
                showError("Shell executable not found.", FileNotFoundException(shellPath))
                return null
            }
            cmdLine = listOf(shellPath, executablePath)
        } else {
            cmdLine = listOf(executablePath)
        }
        val allArgs: List<String> = cmdLine + arguments
        val workDir = File(executablePath).parentFile
        val p = try {
            // The process runs in the executable's own directory; a null environment means it
            // inherits this process's environment.
            Runtime.getRuntime().exec(allArgs.toTypedArray(), null, workDir)
        } catch (ex: IOException) {
            showError("Could not start $name", ex)
            return null
        }
        return p
    }

    private fun initSerializer() {
        // This runs on each launch and each reset, so every connection starts with a fresh
        // serializer of the type that helper selects.
        serializer = if (helper.isPreJava9()) {
            LegacyIDESerializer()
        } else {
            ProfilerConnection()
        }
    }

    private fun getSerializer(): CommandSerializer {
        // Throws until launchZendeNo or resetConnection has created a serializer.
        return serializer ?:
                throw IllegalStateException("IDE serializer is not initialized yet")
    }

    private fun launchZendeNo(port: Int): Boolean {
        val executablePath = executablePath
        if (isExecutableValid() && executablePath != null) {
            // The serializer must exist before getZendeNoArguments, and launch arguments differ
            // between the two serializer types.
            initSerializer()
            // The JDWP agent is added only outside macOS and only when the zendeno.debug system
            // property is true.
            val extraArgs = if (!AgentSettings.isMac() && java.lang.Boolean.getBoolean("zendeno.debug"))
                listOf("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=1044")
            else emptyList<String>()
            // The serializer builds the port-specific arguments, and the debug arguments are
            // appended after them.
            val args = getSerializer().getZendeNoArguments(port) + extraArgs
            val p = startProcess(executablePath, args, "ZendeNo")
            if (p != null) {
                // Both output streams are drained and discarded so that ZendeNo cannot block on
                // a full pipe.
                readStreamAsync(null, p.inputStream)
                readStreamAsync(null, p.errorStream)
            }
            // True means only that the process started; whether it connects is found out by
            // acceptConnection.
            return p != null
        } else {
            return false
        }
    }

    private fun acceptConnection(port: Int): Socket? {
        val serverSocket: ServerSocket
        try {
            serverSocket = ServerSocket()
            // Binding only to the loopback address means only local processes can connect.
            serverSocket.bind(InetSocketAddress("127.0.0.1", port))
        } catch (ex: IOException) {
            showError("Could not create server socket on port $port", ex)
            return null
        }
        try {
            val s = serverSocket.accept()
            synchronized(this) {
                // The socket is published under the lock so startSession and sendDataRequest see
                // the connection right away.
                socket = s
            }
            return s
        } catch (ex: IOException) {
            showError("Error accepting socket", ex)
            return null
        }
    }

    private fun initAndSend(command: AbstractProfilingCommand, s: Socket, retry: Boolean): Boolean {
        try {
            writeCommandToIde(command)
            return true
        } catch (ex: Exception) {
            logError(ex)
            // Only this socket is reset. With retry the command goes through startSession again
            // with retry false, so each command gets at most one relaunch; either way false is
            // returned.
            resetConnection(s)
            if (retry) {
                startSession(command, false)
            } else {
                showError("Could not connect to ZendeNo", ex)
            }
        }
        return false
    }

    @Synchronized
    private fun resetConnection(s: Socket? = null) {
        // A null argument resets whatever connection exists. A socket argument resets only if it
        // is still the current one, so a finished reader thread cannot close a newer connection.
        // Commands waiting for the connection and pending data callbacks are dropped, the requests
        // waiting for those callbacks are released, and a fresh serializer replaces the old one.
        // A callback that the reader thread has already taken still runs and releases its request
        // itself.
        if (socket != null && (s == null || socket == s)) {
            try {
                // Close errors are ignored so that the rest of the reset still clears the state.
                socket!!.close()
            } catch (ex: Throwable) {
            }
            socket = null
            pendingCommands = null
            initSerializer()
            synchronized(dataHandlers) {
                dataHandlers.keys.forEach { waitingRequests[it]?.countDown() }
                dataHandlers.clear()
            }
        }
    }

    private fun processCommands() {
        try {
            loop@while (true) {
                // Each command is dispatched on this reader thread, except data responses, which
                // are handed to the executor.
                when (val command = getSerializer().readCommand()) {
                    is ShowIDECommand -> handleShowIde(command)
                    is NavigationCommand -> {
                        // A missing handler counts as a successful attempt, since null is not
                        // false, so ShowErrorCommand is sent back only when a handler returns
                        // false or throws.
                        val triedToNavigate = if (command.isBytecode)
                            navigateToBytecode(command)
                        else
                            navigateTo(command)
                        if (!triedToNavigate) {
                            writeCommandToIde(ShowErrorCommand("The IDE could not locate the " +
                                                           "selected class."))
                        }
                    }
                    is ShowErrorCommand -> showError(command.message, null)
                    is CleanupCommand -> runCleanupHandlers()
                    is ShutdownCommand -> handleShutdown()
                    is ConnectedCommand -> handleConnected(command)
                    is CancelCommand -> handleCancel(command)
                    is SwitchToSnapshotCommand -> handleSwitchToSnapshot(command)
                    is DisconnectedCommand -> handleDisconnected(command)
                    is PidCommand -> pid = command.pid
                    is DataCommand<*> -> {
                        // The one-shot callback is removed on use, so a second response with the
                        // same request id falls through to dataHandler. With neither present, the
                        // response is dropped.
                        val handler = dataHandlers.remove(command.requestId) ?: dataHandler
                        if (handler != null) {
                            executor.execute(CommandTask(handler, this, command))
                        }
                    }
                    is SyncRecordingsCommand -> handleSyncRecordings(command)
                    is CreateHprofSessionCommand -> handleCreateHprofSession(command)
                    else -> continue@loop
                }
            }
        } catch (ex: Exception) {
            logError(ex)
        }
    }

    private fun runCleanupHandlers() {
        // An exception in one handler is shown, but the remaining handlers still run.
        for (cleanupHandler in cleanupHandlers) {
            try {
                cleanupHandler.cleanup()
            } catch (ex: Exception) {
                showError("Internal error", ex)
            }
        }
        cleanupHandlers.clear()
    }

    private fun handleShutdown() {
        // The reset closes the socket before the callback runs. The later resetConnection(s) in
        // connectInBackground then finds no current socket and does nothing.
        resetConnection()
        shutdownHandler?.invoke()
    }

    private fun navigateTo(command: NavigationCommand): Boolean {
        // The result is true when the handler is absent or returns true, and false when it returns
        // false or throws.
        return runSafely { navigationHandler?.navigateTo(command) != false }
    }

    private fun navigateToBytecode(command: NavigationCommand): Boolean {
        return runSafely { bytecodeNavigationHandler?.navigateToBytecode(command) != false }
    }

    private fun handleShowIde(command: ShowIDECommand) {
        // Unlike the session commands below, showing the IDE does not run the cleanup handlers.
        runSafely { showIdeHandler?.invoke(command.sessionId) }
    }

    private fun handleCancel(command: CancelCommand) {
        runSafely {
            // runCleanupHandlers catches each handler's exceptions itself, so the callback still
            // runs after a failing cleanup.
            runCleanupHandlers()
            canceledHandler?.canceled(command.sessionId)
        }
    }

    private fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        runSafely {
            runCleanupHandlers()
            switchToSnapshotHandler?.invoke(command.sessionId)
        }
    }

    private fun handleConnected(command: ConnectedCommand) {
        runSafely {
            runCleanupHandlers()
            connectedHandler?.invoke(command.sessionId)
        }
    }

    private fun handleDisconnected(command: DisconnectedCommand) {
        runSafely {
            runCleanupHandlers()
            disconnectedHandler?.invoke(command.sessionId)
        }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        runSafely {
            runCleanupHandlers()
            syncRecordingsHandler?.invoke(command)
        }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        runSafely {
            runCleanupHandlers()
            createHprofHandler?.invoke(command)
        }
    }

    /**
     * Only a Boolean false or an exception gives false; a Unit or null result counts as success.
     * For example, an absent handler gives null, so true.
     */
    private fun runSafely(actionBlock: () -> Any?): Boolean {
        try {
            return actionBlock() != false
        } catch (ex: Exception) {
            showError("Internal error", ex)
        }
        return false
    }

    private fun showError(message: String, ex: Exception?) {
        try {
            // Errors thrown by errorHandler itself are swallowed, so reporting cannot break the
            // reader loop or a caller's flow.
            errorHandler.showError(message, ex)
        } catch (ex2: Exception) {
        }
    }

    companion object {
        private val localPortRange = 31000..32999
        private val remotePortRange = 33000..34999
        private const val vmArgsPrefix = "VMARGS: "
        private const val shellPath = "/bin/sh"
        private const val argumentsName = "arguments"
        private const val helperName = "helper"
        /**
         * One generator seeded with the current time is shared by every instance and by
         * getFreePort.
         */
        private val random = Random(System.currentTimeMillis())

        @JvmStatic
        fun getFreePort(): Int {
            // This uses the remote range and returns -1 when no port could be bound.
            return findPort(true)
        }

        private fun findPort(server: Boolean): Int {
            // getFreePort draws from the remote range; launching ZendeNo uses the local range.
            val range = if (server) remotePortRange else localPortRange
            for (i in 0 until 100) {

                val randomFloat = random.nextFloat()
                // The port is the range start plus a scaled random offset. With 31000..32999 and
                // 0.5, the offset is (0.5 * 1999).toInt() = 999, so the port is 31999.
                val port = range.first + (randomFloat * (range.last - range.first)).toInt()
                try {
                    // Outside Windows and macOS the probe binds on all interfaces; on those two it
                    // binds to 127.0.0.1. In both cases the socket is closed before the port
                    // number is returned.
                    if (!AgentSettings.isWindows() && !AgentSettings.isMac()) {
                        val socket = ServerSocket(port)
                        socket.close()
                        return port
                    } else {
                        ServerSocket().use { socket ->
                            socket.bind(InetSocketAddress("127.0.0.1", port))
                            socket.reuseAddress = true
                            return socket.localPort
                        }
                    }
                } catch (e: IOException) {
                    // A failed bind tries another random port; the hundredth failure returns -1.
                    if (i == 99) {
                        return -1
                    }
                }
            }
            return -1
        }

        fun logError(ex: Throwable) {
            // Stack traces are printed only when the zendeno.debugIde system property is true.
            if (java.lang.Boolean.getBoolean("zendeno.debugIde")) {
                ex.printStackTrace()
            }
        }
    }
}
