/*
 * Turns messages to and from single text lines for the agent link. format and formatFields build a
 * line from an id, a kind and name/value pairs. Each value is URL-encoded, so spaces and equals
 * signs inside it cannot split the line. parse splits a line on spaces and decodes every
 * name=value token into a Message, which gathers repeated names into lists in arrival order.
 */
package com.zendeno.core.comm.impl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The line format spoken with the profiling agent: one message per line,
 * {@code <request id> <kind> [<name>=<url-encoded value>]...}. A name may repeat to give a list.
 */
public class AgentProtocol {
    /**
     * Compared with the version field of the agent's HELLO; any other value ends the connection.
     */
    public static final int VERSION = 1;

    private AgentProtocol() {
    }

    public static String format(int id, String kind, Object... namesAndValues) {
        StringBuilder line = new StringBuilder().append(id).append(' ').append(kind);
        // Pairs are read two at a time; a last name without a value is ignored.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            appendValue(line, (String)namesAndValues[i], namesAndValues[i + 1]);
        }
        return line.toString();
    }

    /**
     * Writes the instance fields of the parameters as named values; collections become repeated
     * names.
     */
    public static String formatFields(int id, String kind, Object params) {
        StringBuilder line = new StringBuilder(format(id, kind));
        // Walks up from the runtime class to just below Object, so inherited fields are written
        // too. Null params write only the id and kind.
        for (Class<?> c = params == null ? null : params.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(params);
                    // Each element of an Iterable field becomes its own token under the field's
                    // name, and null fields are left out.
                    if (value instanceof Iterable) {
                        for (Object element : (Iterable<?>)value) {
                            appendValue(line, field.getName(), element);
                        }
                    } else if (value != null) {
                        appendValue(line, field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return line.toString();
    }

    private static void appendValue(StringBuilder line, String name, Object value) {
        try {
            // URLEncoder turns spaces into + and escapes = and other reserved characters, and
            // URLDecoder in parse reverses this.
            line.append(' ').append(name).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A parsed line.
     */
    public static class Message {
        public final int id;
        public final String kind;
        private final Map<String, List<String>> values = new LinkedHashMap<>();

        Message(int id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        public String get(String name) {
            List<String> list = values.get(name);
            // Gives the first value of a repeated name.
            return list == null ? null : list.get(0);
        }

        public String get(String name, String defaultValue) {
            String value = get(name);
            return value == null ? defaultValue : value;
        }

        public long getLong(String name) {
            String value = get(name);
            // A missing name reads as 0; a value that is not a number throws
            // NumberFormatException.
            return value == null ? 0 : Long.parseLong(value);
        }

        public List<String> getAll(String name) {
            List<String> list = values.get(name);
            // Gives an empty list for a missing name, so callers can loop without a null check.
            // For a present name it returns the message's own list.
            return list == null ? new ArrayList<>() : list;
        }
    }

    /**
     * @return the message, or null if the line does not start with an id and a kind
     */
    public static Message parse(String line) {
        // Several spaces in a row give empty tokens, which have no = and are skipped below.
        String[] tokens = line.trim().split(" ");
        if (tokens.length < 2) {
            return null;
        }
        Message message;
        try {
            message = new Message(Integer.parseInt(tokens[0]), tokens[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        for (int i = 2; i < tokens.length; i++) {
            int equals = tokens[i].indexOf('=');
            // Requiring equals > 0 also skips tokens that start with = and so have no name.
            if (equals > 0) {
                try {
                    String value = URLDecoder.decode(tokens[i].substring(equals + 1), "UTF-8");
                    message.values.computeIfAbsent(tokens[i].substring(0, equals), k -> new ArrayList<>()).add(value);
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return message;
    }
}
