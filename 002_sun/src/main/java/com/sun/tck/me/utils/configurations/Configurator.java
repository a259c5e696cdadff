/*
 * Keeps a list of Configurable components, and configure starts by preparing an insertion-ordered
 * map from keys to configured values.
 */
package com.sun.tck.me.utils.configurations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Configurator {

    private List<Configurable> configurators = new ArrayList<Configurable>();

    public void configure(Configurable cfg) throws Exception {
        Map<String, Object> configured
            = new LinkedHashMap<String, Object>();
    }
}
