package com.sun.tck.me.utils;

import java.util.List;

/**
 * Converter form string array into desired type.
 */
interface Converter {
    /**
     * Converts string list into new object.
     * @param source string list
     * @return object
     */
    Object convert(List<String> source) throws Exception;
}
