package com.zendeno.config.registry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The JVM vendors, versions, VM modes and profiling interfaces that the agent supports, read from
 * the registry.xml resource beside this class.
 */
public class VendorRegistry {
    private static VendorRegistry instance;

    private final Map<String, InterfaceInfo> interfaces = new LinkedHashMap<String, InterfaceInfo>();
    private final List<VendorInfo> vendors = new ArrayList<VendorInfo>();

    public static synchronized VendorRegistry get() {
        if (instance == null) {
            instance = new VendorRegistry();
        }
        return instance;
    }

    private VendorRegistry() {
        try (InputStream in = VendorRegistry.class.getResourceAsStream("registry.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element element : VendorInfo.children(root, "interface")) {
                interfaces.put(element.getAttribute("name"), new InterfaceInfo(element));
            }
            for (Element element : VendorInfo.children(root, "vendor")) {
                vendors.add(new VendorInfo(element));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The JVM registry cannot be read", e);
        }
    }

    public InterfaceInfo getInterface(String name) {
        return interfaces.get(name);
    }

    /**
     * The vendor with this name, or else the first one whose java.vendor names the given one
     * contains; null for none.
     */
    public VendorInfo findVendor(String name) {
        if (name == null)
            return null;
        for (VendorInfo vendor : vendors) {
            if (vendor.getName().equalsIgnoreCase(name))
                return vendor;
        }
        for (VendorInfo vendor : vendors) {
            if (vendor.matches(name))
                return vendor;
        }
        return null;
    }

    /**
     * The interface that the mode names, or else the one of the version.
     */
    public InterfaceInfo findInterface(VersionInfo version, JvmMode mode) {
        String name = mode.getInterfaceName().isEmpty() ? version.getInterfaceName() : mode.getInterfaceName();
        return getInterface(name);
    }
}
