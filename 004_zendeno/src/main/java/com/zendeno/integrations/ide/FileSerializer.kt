/*
 * Kryo serializer that sends a File as its path string and rebuilds it with File(path).
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.io.File

/**
 * Writes a file as its path.
 */
internal class FileSerializer : Serializer<File>() {
    override fun write(kryo: Kryo, output: Output, file: File) {
        output.writeString(file.path)
    }

    /**
     * A relative path stays relative and is resolved against the reading side's working directory.
     */
    override fun read(kryo: Kryo, input: Input, type: Class<File>): File = File(input.readString())
}
