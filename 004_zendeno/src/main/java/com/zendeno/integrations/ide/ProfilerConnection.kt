/*
 * Runs the protocol over one socket: a handshake settles the version, then CommandData messages
 * are written and read with Kryo. Reading and writing each use their own Kryo instance and lock,
 * so one thread can block on receive while another sends. Either initFromZendeNo or initFromIDE
 * must run first to create the streams, or send and receive throw IllegalStateException. Both Kryo
 * instances share one SerializerConfig, so the negotiated version affects both directions.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.CommandData
import com.zendeno.integrations.commands.InitData
import com.zendeno.integrations.data.ClassDescriptor

import java.io.IOException
import java.net.Socket
import kotlin.reflect.KClass

class ProfilerConnection(private val serializerClasses: SerializerClassSet = SerializerClassSet(),
                         private val localVersion: Int = maxVersion,
                         private val requiredVersion: Int = minVersion) : CommandSerializer {

    private val readKryo = Kryo()

    private val writeKryo = Kryo()

    /**
     * Starts at version 1; the handshake replaces it with the negotiated version.
     */
    private val config = SerializerConfig(1, serializerClasses.getClassClasses(), serializerClasses.getMethodClasses())

    private var output: Output? = null

    private var input: Input? = null

    init {
        configureKryo(readKryo)
        configureKryo(writeKryo)
    }

    private fun configureKryo(kryo: Kryo) {
        synchronized(kryo) {
            // Each Kryo gets its own factory instance, so descriptor id caches are not shared
            // between reading and writing.
            kryo.setDefaultSerializer(serializerClasses.getFactoryClass().getConstructor(SerializerConfig::class.java).newInstance(config))
        }
    }

    override fun initFromZendeNo(socket: Socket): Capabilities {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())

        var version : Int
        // Example: localVersion 2 gives 2, which is kept because it meets minVersion 1 and
        // requiredVersion 1. localVersion 0 gives 0, which is still sent so the peer learns of the
        // refusal before the exception.
        val min = Math.min(localVersion, maxVersion)
        if (min >= minVersion && min >= requiredVersion) {
            version = min
        } else {
            version = 0
        }
        // Sent before setVersion, so the handshake itself uses the initial config version.
        send(InitData(version))
        if (version == 0) {
            throw ConnectionRefusedException()
        } else {
            config.setVersion(version)
            return receive<Capabilities>(Capabilities::class) ?: throw IOException("could not read capabilities")
        }
    }

    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())

        // A missing InitData counts as version 0 and leads to false without a reply.
        val version = receive<InitData>(InitData::class)?.protocolVersion ?: 0
        if (version >= minVersion) {
            config.setVersion(version)
            send(capabilities)
            return true
        }
        return false
    }

    override fun writeCommand(command: Command) {
        send(CommandData(command))
    }

    override fun readCommand(): Command? {
        return receive(CommandData::class)?.command
    }

    override fun invalidateClassCache(ids: Collection<Long>) {
        synchronized(writeKryo) {
            // Only the write side is told, so the next write of these class descriptors carries
            // the full object.
            val classDescriptorSerializer = writeKryo.getDefaultSerializer(ClassDescriptor::class.java)
            if (classDescriptorSerializer is IdObjectSerializer<*>) {
                classDescriptorSerializer.forgetIds(ids)
            }
        }
    }

    private fun send(value: Any) {
        val myOutput = output ?: throw IllegalStateException("output not ready")
        synchronized(writeKryo) {
            try {
                writeKryo.writeObject(myOutput, value)
                myOutput.flush()
            } catch (e: KryoException) {
                // Rethrows the underlying failure, such as a socket IOException, instead of the
                // Kryo wrapper.
                throw e.cause ?: e
            }
        }
    }

    private fun <R : Any> receive(kc: KClass<R>) : R? {
        val myInput = input ?: throw IllegalStateException("input not ready")
        return synchronized(readKryo) {
            try {
                readKryo.readObject(myInput, kc.java)
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }

    companion object {
        const val ideFlag = "-ide"
        val maxVersion = 2
        val minVersion = 1
    }

    override fun getZendeNoArguments(port: Int): List<String> {
        // Arguments go in this order: flag, port, highest supported version, then lowest.
        return listOf(ideFlag, port.toString(), maxVersion.toString(), minVersion.toString())
    }
}
