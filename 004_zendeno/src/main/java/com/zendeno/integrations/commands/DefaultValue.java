package com.zendeno.integrations.commands;

import com.esotericsoftware.kryo.Serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value a field newer than the negotiated protocol version takes, or the serializer that
 * stands in for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DefaultValue {
    String value() default "";

    Class<? extends Serializer> customSerializer() default NoSerializer.class;
}
