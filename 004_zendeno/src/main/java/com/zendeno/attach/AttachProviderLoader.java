/*
 * Creates a class loader over one JAR and collects every AttachProvider service that loader can
 * find, those of its parent included.
 */
package com.zendeno.attach;

import com.sun.tools.attach.spi.AttachProvider;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Loads the attach providers that a provider JAR declares as services.
 */
class AttachProviderLoader {

    static List<AttachProvider> load(File jar) throws Exception {
        // The parent is this class's loader, so providers from the JAR implement the same
        // AttachProvider type the caller sees.
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, AttachProviderLoader.class.getClassLoader());
        List<AttachProvider> providers = new ArrayList<AttachProvider>();
        for (AttachProvider provider : ServiceLoader.load(AttachProvider.class, loader)) {
            providers.add(provider);
        }
        return providers;
    }
}
