package com.zendeno.config.registry;

import com.zendeno.config.jvm.JvmInstallation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The versions of a vendor from one feature release on: their profiling interface, their JVM
 * arguments and their VM modes.
 */
public class VersionInfo {
    private final int since;
    private final String interfaceName;
    private final String arguments;
    private final List<JvmMode> modes = new ArrayList<JvmMode>();

    VersionInfo(Element element) {
        since = Integer.parseInt(element.getAttribute("since"));
        interfaceName = element.getAttribute("interface");
        arguments = element.getAttribute("arguments");
        for (Element mode : VendorInfo.children(element, "mode")) {
            modes.add(new JvmMode(mode));
        }
    }

    /**
     * The feature release of a version string: 5 for "1.5.0_22", 17 for "17.0.2" or "17-ea", -1
     * for none.
     */
    static int feature(String version) {
        if (version == null)
            return -1;
        String[] parts = version.split("[^0-9]+");
        try {
            int first = Integer.parseInt(parts[0]);
            return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    int getSince() {
        return since;
    }

    String getInterfaceName() {
        return interfaceName;
    }

    public String getArguments() {
        return arguments;
    }

    public int getModeCount() {
        return modes.size();
    }

    /**
     * The mode chosen for the JVM, null when none is chosen or the version has no such mode.
     */
    public JvmMode findMode(JvmInstallation jvm, boolean remote) {
        for (JvmMode mode : modes) {
            if (mode.getName().equals(jvm.getVmMode()))
                return mode;
        }
        return null;
    }

    /**
     * The mode marked as default, or else the first one; null when the version lists none.
     */
    public JvmMode findDefaultMode(JvmInstallation jvm, boolean remote) {
        for (JvmMode mode : modes) {
            if (mode.isDefault())
                return mode;
        }
        return modes.isEmpty() ? null : modes.get(0);
    }
}
