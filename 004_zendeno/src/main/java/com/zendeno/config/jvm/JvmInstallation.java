package com.zendeno.config.jvm;

import com.zendeno.config.registry.VendorInfo;
import com.zendeno.config.registry.VendorRegistry;
import com.zendeno.config.registry.VersionInfo;

/**
 * A JVM the profiler starts or attaches to: its java home, if it lies on this machine, and what
 * it reports of itself.
 */
public class JvmInstallation {
    private String javaHome;
    private String vendor;
    private String version;
    private boolean jre;
    private boolean is64Bit;
    private String vmMode;
    private com.zendeno.config.GeneralSettings settings;

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    /**
     * A JVM described without a java home on this machine.
     */
    public boolean isRemote() {
        return javaHome == null;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setJre(boolean jre) {
        this.jre = jre;
    }

    public boolean is64Bit() {
        return is64Bit;
    }

    public void set64Bit(boolean is64Bit) {
        this.is64Bit = is64Bit;
    }

    /**
     * The VM mode chosen for this JVM, null for its default one.
     */
    public String getVmMode() {
        return vmMode;
    }

    public void setVmMode(String vmMode) {
        this.vmMode = vmMode;
    }

    public com.zendeno.config.GeneralSettings getSettings() {
        return settings;
    }

    public void setSettings(com.zendeno.config.GeneralSettings settings) {
        this.settings = settings;
    }

    /**
     * True when the registry offers more than one VM mode for this vendor and version.
     */
    public boolean supportsVmModes() {
        VendorInfo vendorInfo = VendorRegistry.get().findVendor(vendor);
        VersionInfo versionInfo = vendorInfo == null ? null : vendorInfo.findVersion(version);
        return versionInfo != null && versionInfo.getModeCount() > 1;
    }
}
