/*
 * The constructor registers the pid, file and all options; execute then reads their values, picks
 * the JVM and writes the dump, turning I/O and attach failures into a CliException.
 */
package com.zendeno.cli;

import com.zendeno.attach.JvmProcess;
import com.zendeno.cli.util.CliException;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Command that dumps the heap of a local JVM to an HPROF file. Without -pid it lists the JVMs and
 * asks on the console which one to dump.
 */
public class HprofApplication extends AttachCli {

    public static void main(String[] args) {
        run(new HprofApplication(), args);
    }

    public HprofApplication() {
        getOptions().add(new CliOption("pid", "PID", "The process ID of the JVM whose heap is dumped."));
        getOptions().add(new CliOption("file", "FILE", "The HPROF file to write, heapdump.hprof if not given."));
        getOptions().add(new CliOption("all", null, "Dumps all objects, also the unreachable ones. Without it only live objects are dumped."));
    }

    @Override
    protected void printUsage() {
        console.println("usage: " + usageCommand() + " [options]");
        printOptions(getOptions());
        exit(1);
    }

    @Override
    protected String usageCommand() {
        return "java " + HprofApplication.class.getName();
    }

    @Override
    protected void execute() throws CliException {
        Properties properties = getProperties();
        String pid = properties.getProperty("pid");
        // Without -pid a null id is passed on to selectJvm.
        JvmProcess jvm = selectJvm(ProfileFilter.ALL, pid == null ? null : Integer.valueOf(pid));
        // Resolved against this tool's working directory, so the path passed on and the path
        // printed are both absolute.
        File file = new File(properties.getProperty("file", "heapdump.hprof")).getAbsoluteFile();
        try {
            // The flag is true whenever -all is present, whatever value it was given.
            jvm.dumpHeap(file.getPath(), properties.containsKey("all"));
        } catch (IOException | AttachNotSupportedException e) {
            warnIfDifferentUser(jvm);
            throw new CliException("The heap of " + jvm + " could not be dumped", e);
        }
        console.println("Heap dump saved to " + file);
    }
}
