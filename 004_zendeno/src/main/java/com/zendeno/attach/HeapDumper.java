/*
 * Writes an HPROF dump of a target JVM through the HotSpot attach API. It can be called
 * in-process, or run as a program whose arguments are pid, file name, an all-objects flag and an
 * optional temp dir. The dump runs inside ElevatedAttacher.runWithTempDir so the attach uses the
 * given temp directory. The command's output is drained, and echoed to stderr only when debugging
 * is on.
 */
package com.zendeno.attach;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import sun.tools.attach.HotSpotVirtualMachine;

public class HeapDumper {

    public static void dumpHeap(final VirtualMachine machine, final String fileName, final boolean allObjects, String tempDir) throws IOException, AttachNotSupportedException {
        // Only HotSpotVirtualMachine offers dumpHeap, so other VM types are rejected before any
        // work starts.
        if (!(machine instanceof HotSpotVirtualMachine)) {
            throw new AttachNotSupportedException("The VM is not a hot spot VM which is required for saving HPROF dumps");
        }
        final HotSpotVirtualMachine vm = (HotSpotVirtualMachine) machine;
        try {
            ElevatedAttacher.runWithTempDir(tempDir, new Callable<Object>() {
                @Override
                public Object call() throws IOException, AttachNotSupportedException {
                    // The flag selects -all or -live as the dump option; the output is read to the
                    // end before detaching.
                    printDumpOutput(vm.dumpHeap(new Object[]{fileName, allObjects ? "-all" : "-live"}));
                    vm.detach();
                    return null;
                }
            });
        }
        catch (IOException e) {
            // Checked types the callable can throw are rethrown unchanged; any other checked
            // exception is wrapped in a RuntimeException.
            throw e;
        }
        catch (AttachNotSupportedException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void printDumpOutput(InputStream in) throws IOException {
        byte[] b = new byte[256];
        int n;
        // Reads until read returns 0 or -1. The output is consumed either way but printed only
        // when AgentLoader.DEBUG or zendeno.debugHprofDump is set.
        for (; ; ) {
            n = in.read(b);
            if (n > 0) {
                String s = new String(b, 0, n, "UTF-8");
                if (AgentLoader.DEBUG || Boolean.getBoolean("zendeno.debugHprofDump")) {
                    System.err.print(s);
                }
            }
            if (n <= 0) {
                break;
            }
        }
        in.close();
    }

    public static void main(String[] args) {
        try {
            AgentLoader.initialize();
            AgentLoader.loadNativeLibrary();

            // A fourth argument supplies the temp dir; with three arguments, null leaves the
            // current temp settings alone. The flag is true only for "true", in any case.
            String tempDir = args.length == 4 ? args[3] : null;
            dumpHeap(VirtualMachine.attach(args[0]), args[1], Boolean.parseBoolean(args[2]), tempDir);
            System.exit(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The exit code is 0 on success and 1 after any exception.
        System.exit(1);
    }
}
