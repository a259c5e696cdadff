package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.scripts.rmi.Parameter;
import com.sun.javacard.cjck.scripts.rmi.RemoteRef;

import java.io.ByteArrayOutputStream;

/**
 * A remote method call: the data of the invoke command is the object id and the method id, two
 * bytes each, followed by the bytes of the parameters.
 */
public class RemoteMethod {

    private final RemoteRef object;
    private final int methodID;
    private final Parameter[] parameters;

    public RemoteMethod(RemoteRef object, int methodID, Parameter... parameters) {
        this.object = object;
        this.methodID = methodID;
        this.parameters = parameters;
    }

    public byte[] getData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(object.getBytes(), 0, 2);
        data.write(methodID >> 8);
        data.write(methodID);
        for (Parameter current : parameters) {
            data.write(current.getBytes(), 0, current.getBytes().length);
        }
        return data.toByteArray();
    }

    public String toString() {
        return "method 0x" + Integer.toHexString(methodID) + " of " + object;
    }
}
