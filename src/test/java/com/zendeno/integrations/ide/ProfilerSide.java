package com.zendeno.integrations.ide;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.ClassKind;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.descriptor.kryo.convert.DescriptorSerializerFactory;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.ConnectedCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.commands.PidCommand;
import com.zendeno.integrations.commands.ShowErrorCommand;
import com.zendeno.integrations.commands.ShutdownCommand;
import com.zendeno.integrations.commands.ThreadStatus;
import com.zendeno.integrations.data.MethodEdge;
import com.zendeno.integrations.data.MethodGraph;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.integrations.util.ProcessId;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

/**
 * Test helper started by IdeSessionManager in place of the profiler's window: it takes the
 * profiler's arguments (-ide port maxVersion minVersion), connects back with the profiler's own
 * serializer set, answers a profiling command and a graph request, asks for a navigation and
 * shuts down after the IDE's error message.
 */
public class ProfilerSide {
    public static void main(String[] args) throws Exception {
        ProfilerConnection connection = new ProfilerConnection(DescriptorSerializerFactory.createConfig(),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        try (Socket socket = new Socket(InetAddress.getByName(null), Integer.parseInt(args[1]))) {
            connection.initFromZendeNo(socket);
            while (true) {
                Command command = connection.readCommand();
                if (command instanceof AbstractProfilingCommand) {
                    connection.writeCommand(new PidCommand(ProcessId.getCurrentPid()));
                    connection.writeCommand(new ConnectedCommand(command.getSessionId()));
                } else if (command instanceof DataRequestCommand) {
                    DataCommand<?> answer = new DataCommand.MethodGraphDataCommand(graph(),
                            new GraphConfiguration.CpuConfiguration(false, ThreadStatus.ALL, null));
                    answer.setSessionId(command.getSessionId());
                    answer.setRequestId(((DataRequestCommand)command).getRequestId());
                    connection.writeCommand(answer);
                    connection.writeCommand(new NavigationCommand("a", "B", 12, true, null, null, null,
                            command.getSessionId(), false));
                } else if (command instanceof ShowErrorCommand) {
                    connection.writeCommand(new ShutdownCommand());
                    return;
                }
            }
        } catch (ConnectionRefusedException e) {
            System.exit(3);
        }
    }

    private static MethodGraph<MethodInfo> graph() {
        ClassInfo cls = new ClassInfo(7, "a.B", 1, "B.java", ClassKind.CLASS, false);
        MethodNode<MethodInfo> caller = new MethodNode<>(new MethodInfo(1, cls, "run", "()V", 1));
        MethodNode<MethodInfo> callee = new MethodNode<>(new MethodInfo(2, cls, "work", "()V", 1));
        return new MethodGraph<>(List.of(caller, callee), List.of(new MethodEdge<>(caller, callee, (short)3)));
    }
}
