package com.zendeno.config.registry;

import org.w3c.dom.Element;

/**
 * A profiling interface of the JVM, such as JVMTI 1.1: the agent library that uses it and the JVM
 * arguments that load it.
 */
public class InterfaceInfo {
    private final String libraryName;
    private final String arguments;

    InterfaceInfo(Element element) {
        libraryName = element.getAttribute("library");
        arguments = element.getAttribute("arguments");
    }

    /**
     * The platform-neutral name of the agent library, for example "name" for libname.so.
     */
    public String getLibraryName() {
        return libraryName;
    }

    public String getArguments() {
        return arguments;
    }
}
