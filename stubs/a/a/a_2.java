package a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the bundled command-line option parser (shipped in obfuscated form, not available
 * here). Options are switches: f(name) registers one, b(args) parses "-name" or "--name" and passes
 * over arguments without a dash, and b(option) tells whether a switch was given. Any other argument that
 * starts with "-", a value such as "-name=value" included, is refused.
 */
public class a_2 {
    private final Map<String, c_2> options = new HashMap<String, c_2>();
    private final Map<c_2, Object> values = new HashMap<c_2, Object>();

    /**
     * An option the parser accepts.
     */
    public static class c_2 {
    }

    /**
     * Thrown for an argument that no option accepts.
     */
    public static class d_2 extends Exception {
        d_2(String message) {
            super(message);
        }
    }

    public final c_2 f(String name) {
        c_2 option = new c_2();
        options.put(name, option);
        return option;
    }

    public final void b(String[] args) throws d_2 {
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                continue;
            }
            c_2 option = options.get(arg.substring(arg.startsWith("--") ? 2 : 1));
            if (option == null) {
                throw new d_2("Unknown option " + arg);
            }
            values.put(option, Boolean.TRUE);
        }
    }

    /**
     * Boolean.TRUE for a switch that was given, null otherwise.
     */
    public final Object b(c_2 option) {
        return values.get(option);
    }
}
