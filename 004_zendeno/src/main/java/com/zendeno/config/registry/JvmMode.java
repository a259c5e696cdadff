package com.zendeno.config.registry;

import com.zendeno.common.CommonSettings;

import org.w3c.dom.Element;

/**
 * A VM mode of a JVM version, such as its default HotSpot VM, with the JVM arguments it needs.
 */
public class JvmMode {
    /**
     * Stands for the path of the agent library in registry arguments.
     */
    private static final String AGENT_VARIABLE = "{agent}";

    private final String name;
    private final boolean isDefault;
    private final String interfaceName;
    private final String arguments;

    JvmMode(Element element) {
        name = element.getAttribute("name");
        isDefault = Boolean.parseBoolean(element.getAttribute("default"));
        interfaceName = element.getAttribute("interface");
        arguments = element.getAttribute("arguments");
    }

    public String getName() {
        return name;
    }

    boolean isDefault() {
        return isDefault;
    }

    /**
     * Empty when the mode uses the interface of its version.
     */
    String getInterfaceName() {
        return interfaceName;
    }

    public String getArguments() {
        return arguments;
    }

    /**
     * Puts the path of the agent library, written for the platform cs, into registry arguments.
     */
    public String resolveArguments(String arguments, CommonSettings cs, String agentLibrary) {
        return arguments.replace(AGENT_VARIABLE, agentLibrary);
    }
}
