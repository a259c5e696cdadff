/*
 * Base for the command-line tools: `run` records the tool as the static instance, parses the
 * arguments, then calls `execute`, and any `Throwable` ends the process with status 1. Parsing
 * takes one of two paths. If `createAttachTool` supplies a `HelpAwareParser`, that parser handles
 * the arguments. Otherwise `parseArgs` checks for help, consumes the leading dash options into
 * `properties` and returns the remaining arguments.
 */
package com.zendeno.cli;

import a.a.a_2;
import com.ejt.framework.util.ArchSuffixHelper;
import com.zendeno.cli.util.CliException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class CommandLineTool {
    private static CommandLineTool instance;

    protected static void run(CommandLineTool tool, String[] args) {
        instance = tool;
        try {
            HelpAwareParser parser = tool.createAttachTool();
            if (parser != null) {
                tool.processArgs(args, parser);
            } else {
                tool.parseArgs(args);
            }
            tool.execute();
        } catch (Throwable t) {
            t.printStackTrace();
            tool.exit(1);
        }
    }

    protected void exit(int status) {
        System.exit(status);
    }

    protected static CommandLineTool instance() {
        return instance;
    }

    protected abstract void printUsage();

    protected abstract boolean allowsNoArgs();

    protected abstract void execute() throws CliException;

    private List<CliOption> options = new LinkedList<CliOption>();
    /**
     * Null until `parseArgs` or `setProperties` runs, so it stays null on the parser path.
     */
    private Properties properties;

    protected HelpAwareParser createAttachTool() {
        return null;
    }

    /**
     * Hidden options are skipped. Each visible option prints as "    -name=valueName", and its
     * description is split on newlines, with each line passed to `wrap` at width 70 and an
     * eight-space indent.
     */
    public static void printOptions(List<CliOption> helpOptions) {
        for (CliOption option : helpOptions) {
            if (!option.isHidden()) {
                System.out.print("    -" + option.getName());
                if (option.getValueName() != null) {
                    System.out.print("=" + option.getValueName());
                }
                System.out.println();
                for (String line : option.getDescription().split("\n")) {
                    System.out.println(ArchSuffixHelper.wrap(line, 70, "        "));
                }
            }
        }
    }

    protected List<CliOption> getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    protected <P extends HelpAwareParser> void processArgs(String[] args, P parser) throws IOException {
        parser.parse(args);
        // Whether `execute` still runs after the usage text depends on whether the subclass's
        // `printUsage` exits.
        if (parser.isHelpRequested()) printUsage();
    }

    /**
     * Shows usage for an empty argument list the tool doesn't allow, or for a leading -help, /help
     * or /?. It then returns what is left after the leading options have been removed into
     * `properties`.
     */
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        if ((!allowsNoArgs() && args.length == 0) ||
                (args.length > 0 && (args[0].equals("-help") || args[0].equals("/help") || args[0].equals("/?"))))
            printUsage();

        List<String> argsList = Arrays.asList(args);
        LinkedList<String> argsDeque = new LinkedList<String>(argsList);
        setProperties(argsDeque);
        return argsDeque;
    }

    protected void setProperties(LinkedList<String> argsDeque) {
        properties = parseProperties(argsDeque);
    }

    /**
     * Consumes options from the front of the deque until the first argument that doesn't start
     * with "-". For example, ["-Port=8849", "-Verbose", "app"] gives {port=8849, verbose=""} and
     * leaves ["app"]. Keys are lowercased and values are not, the split happens at the first '=',
     * and a repeated key keeps its last value.
     */
    protected Properties parseProperties(LinkedList<String> argsDeque) {
        Properties p = new Properties();
        while (argsDeque.size() > 0) {
            String arg = argsDeque.getFirst();
            if (!arg.startsWith("-")) break;

            String v = "";
            int equalPos = arg.indexOf('=');
            if (equalPos > -1) {
                v = arg.substring(equalPos + 1);
                arg = arg.substring(0, equalPos);
            }
            p.setProperty(arg.substring(1).toLowerCase(), v);
            argsDeque.removeFirst();
        }
        return p;
    }

    protected class HelpAwareParser extends a_2 {
        private boolean helpRequested;

        public boolean isHelpRequested() {
            return helpRequested;
        }

        public void parse(String[] args) {
            try {
                a_2.c_2 helpOpt = f("help");
                b(args);
                // A null result counts as no help requested, through `toBoolean`.
                helpRequested = toBoolean(b(helpOpt));
            } catch (a_2.d_2 e) {
                usageError(e.getMessage());
            }
        }

        /**
         * Writes the message to standard error, then shows the enclosing tool's usage.
         */
        protected void usageError(String msg) {
            System.err.println("Usage error: " + msg);
            CommandLineTool.this.printUsage();
        }

        protected boolean toBoolean(Object o) {
            if (o == null) {
                return false;
            } else {
                return (Boolean)o;
            }
        }

    }
}
