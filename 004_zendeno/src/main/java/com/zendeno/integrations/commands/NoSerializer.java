/*
 * Kryo serializer class whose write and read both throw UnsupportedOperationException, so it can
 * stand as a mark but can never serialize anything.
 */
package com.zendeno.integrations.commands;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * The "no custom serializer" mark of {@link DefaultValue}; never used to serialize.
 */
public final class NoSerializer extends Serializer<Object> {
    /**
     * Private, so no code outside this class can create an instance.
     */
    private NoSerializer() {
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object read(Kryo kryo, Input input, Class<Object> type) {
        throw new UnsupportedOperationException();
    }
}
