package com.zendeno.config.registry;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A JVM vendor of the registry, with the java.vendor names it goes by and its versions.
 */
public class VendorInfo {
    private final String name;
    private final String[] vendorNames;
    private final List<VersionInfo> versions = new ArrayList<VersionInfo>();

    VendorInfo(Element element) {
        name = element.getAttribute("name");
        vendorNames = element.getAttribute("match").split("\\|");
        for (Element version : children(element, "version")) {
            versions.add(new VersionInfo(version));
        }
    }

    public String getName() {
        return name;
    }

    boolean matches(String vendor) {
        for (String vendorName : vendorNames) {
            if (!vendorName.isEmpty() && vendor.toLowerCase().contains(vendorName.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * The last listed version whose first feature release is at most the given version's, for
     * example the entry since 6 for "1.8.0_202" and "17.0.2"; null for none.
     */
    public VersionInfo findVersion(String version) {
        int feature = VersionInfo.feature(version);
        VersionInfo found = null;
        for (VersionInfo info : versions) {
            if (info.getSince() <= feature)
                found = info;
        }
        return found;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name))
                result.add((Element) node);
        }
        return result;
    }
}
