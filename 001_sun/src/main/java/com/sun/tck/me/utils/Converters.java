/*
 * Builds the map that turns option values into setter arguments. Each key is the name of a
 * setter's parameter type, as Class.getName gives it, and each value is a Converter that takes the
 * option's list of values. TO_ARRAY passes on every value, while the others are
 * SingleArgumentConverters that change one element at a time.
 */
package com.sun.tck.me.utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The converters that turn option values into setter arguments, keyed by the setter's parameter
 * type name.
 */
class Converters {

    /** All values as one String[]. */
    static final Converter TO_ARRAY = new Converter() {
        public Object convert(List<String> source) {
            return source.toArray(new String[source.size()]);
        }
    };

    static Map<String, Converter> createConverters() {
        HashMap<String, Converter> retVal = new HashMap<String, Converter>();
        retVal.put(String[].class.getName(), TO_ARRAY);
        retVal.put(String.class.getName(), new SingleArgumentConverter() {
            public Object convertElement(String element) {
                return element;
            }
        });
        SingleArgumentConverter toInt = new SingleArgumentConverter() {
            public Object convertElement(String element) {
                // Integer.decode also reads hex and octal, so "0x1F" gives 31 and "010" gives 8;
                // text that is not a number throws NumberFormatException.
                return Integer.decode(element);
            }
        };
        // The primitive and its wrapper class have different names, so one converter instance is
        // stored under both keys.
        retVal.put(int.class.getName(), toInt);
        retVal.put(Integer.class.getName(), toInt);
        SingleArgumentConverter toBoolean = new SingleArgumentConverter() {
            public Object convertElement(String element) {
                // Only "true", in any case, gives true; any other text, such as "yes", gives false
                // without an error.
                return Boolean.valueOf(element);
            }
        };
        retVal.put(boolean.class.getName(), toBoolean);
        retVal.put(Boolean.class.getName(), toBoolean);
        retVal.put(File.class.getName(), new SingleArgumentConverter() {
            public Object convertElement(String element) {
                return new File(element);
            }
        });
        return retVal;
    }
}
