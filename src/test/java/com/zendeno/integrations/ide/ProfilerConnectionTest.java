package com.zendeno.integrations.ide;

import com.zendeno.frontend.descriptor.kryo.convert.DescriptorSerializerFactory;
import com.zendeno.integrations.commands.Capabilities;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The handshake of the link's two ends over a loopback socket: the IDE's ProfilerConnection and
 * the profiler's, with the profiler's serializer set.
 */
class ProfilerConnectionTest {

    @Test
    void handshakeWithWrongVersionIsRefused() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            ProfilerConnection ide = new ProfilerConnection();
            CompletableFuture<Boolean> ideInit = CompletableFuture.supplyAsync(() -> {
                try {
                    return ide.initFromIDE(server.accept(), new Capabilities());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // a plug-in that requires protocol version 3, newer than the profiler's
            ProfilerConnection profiler = new ProfilerConnection(DescriptorSerializerFactory.createConfig(), 3, 3);
            assertThrows(ConnectionRefusedException.class,
                    () -> profiler.initFromZendeNo(new Socket("127.0.0.1", server.getLocalPort())));
            assertFalse(ideInit.get());
        }
    }
}
