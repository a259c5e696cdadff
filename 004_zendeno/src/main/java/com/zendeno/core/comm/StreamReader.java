package com.zendeno.core.comm;

import java.io.IOException;

/**
 * A source of single bytes for a connection that does not read from its own socket, such as an
 * SSH tunnel.
 */
public interface StreamReader {
    /**
     * @return the next byte, or -1 at the end of the stream
     */
    int read() throws IOException, ReadException;

    class ReadException extends Exception {
        public ReadException() {
            super("read failed");
        }
    }
}
