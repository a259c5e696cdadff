package com.sun.tck.me.utils;

import java.util.List;

/**
 * Base class to be extended if type consumes single argument.
 * Example
 *
 * public class AbcConverter extends SingleArgumentConverter{
 *    public Object convertElement(String element);
 * }
 *
 */
abstract class SingleArgumentConverter implements Converter {
    public abstract Object convertElement(String element) throws Exception;

    /**
     * Converts only the first value and ignores the rest; an empty or null list yields null.
     */
    public Object convert(List<String> list) throws Exception {
        if (list == null || list.size() == 0){
            return null;
        }

        return convertElement(list.get(0));
    }
}
