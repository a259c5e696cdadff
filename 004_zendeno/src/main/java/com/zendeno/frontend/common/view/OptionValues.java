package com.zendeno.frontend.common.view;

import java.util.Locale;

/**
 * Values of command line options.
 */
public class OptionValues {
    /**
     * The lowercase names of the constants, separated by "|".
     */
    public static String join(Enum<?>[] values) {
        StringBuilder text = new StringBuilder();
        for (Enum<?> value : values) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(value.name().toLowerCase(Locale.ROOT));
        }
        return text.toString();
    }
}
