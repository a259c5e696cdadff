/*
 * Looks up a JVM installation in the vendor registry, going from vendor to version to mode to
 * profiling interface. The interface found is kept so that the agent library can be named. Any
 * step that finds nothing stops the lookup with a JvmLookupException saying what was not found.
 */
package com.zendeno.frontend;

import com.zendeno.config.jvm.JvmInstallation;
import com.zendeno.config.registry.InterfaceInfo;
import com.zendeno.config.registry.JvmMode;
import com.zendeno.config.registry.VendorInfo;
import com.zendeno.config.registry.VendorRegistry;
import com.zendeno.config.registry.VersionInfo;
import com.zendeno.frontend.jvms.JvmLookupException;

import java.io.File;

/**
 * How the profiler supports a JVM, as the registry describes it.
 */
public class JvmSupport {

    /**
     * The registry entries of a checked JVM installation and the agent library it loads.
     */
    public static class JvmInfo {
        /**
         * Set only when every lookup step succeeds, so it is not null in a constructed object.
         */
        private final InterfaceInfo interfaceInfo;

        public JvmInfo(JvmInstallation jvm) throws JvmLookupException {
            VendorRegistry registry = VendorRegistry.get();
            VendorInfo vendor = registry.findVendor(jvm.getVendor());
            if (vendor == null)
                throw new JvmLookupException("The vendor \"" + jvm.getVendor() + "\" is not supported.");
            VersionInfo version = vendor.findVersion(jvm.getVersion());
            if (version == null)
                throw new JvmLookupException("The version " + jvm.getVersion() + " of " + vendor.getName() + " is not supported.");
            // A mode matching this installation is tried first and the version's default mode is
            // the fallback; the lookup fails only when both give null.
            JvmMode mode = version.findMode(jvm, jvm.isRemote());
            if (mode == null)
                mode = version.findDefaultMode(jvm, jvm.isRemote());
            if (mode == null)
                throw new JvmLookupException("No JVM mode found for the version " + jvm.getVersion() + ".");
            interfaceInfo = registry.findInterface(version, mode);
            if (interfaceInfo == null)
                throw new JvmLookupException("No profiling interface found for the version " + jvm.getVersion() + ".");
        }

        /**
         * The agent library by its platform-neutral name.
         */
        public File getLibrary() {
            // The File is built from the bare library name, so it is a relative path unless that
            // name holds directories.
            return new File(interfaceInfo.getLibraryName());
        }
    }
}
