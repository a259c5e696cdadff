/*
 * Declares a component configured by string keys: key lists, reading and writing values per key,
 * and initialization.
 */
package com.sun.tck.me.utils.configurations;

import java.util.List;

public interface Configurable {

    List<String> supports();

    List<String> requires(String key);

    List<String> provides();

    Object get(String key) throws Exception;

    void set(String key, Object data) throws Exception;

    void init() throws Exception;
}
