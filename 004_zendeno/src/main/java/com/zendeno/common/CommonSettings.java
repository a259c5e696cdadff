package com.zendeno.common;

/**
 * The platforms the profiling agent is built for: each has a descriptor for its 32-bit and its
 * 64-bit build, and the naming rules of its files, paths and variables.
 */
public enum CommonSettings {
    WINDOWS("windows", "x86", "x64"),
    MACOS("macos", "x86", "x64"),
    LINUX_X86("linux", "x86", "x64"),
    LINUX_ARM("linux", "arm", "arm64"),
    LINUX_PPC("linux", "ppc", "ppc64"),
    SOLARIS_X86("solaris", "x86", "x64"),
    SOLARIS_SPARC("solaris", "sparc", "sparc64"),
    AIX("aix", "ppc", "ppc64"),
    HPUX_IA64("hpux", "ia64-32", "ia64"),
    HPUX_PARISC("hpux", "parisc", "parisc64"),
    FREEBSD_X86("freebsd", "x86", "x64");

    private final String osName;
    private final String arch32;
    private final String arch64;

    CommonSettings(String osName, String arch32, String arch64) {
        this.osName = osName;
        this.arch32 = arch32;
        this.arch64 = arch64;
    }

    /**
     * The settings of the platform this JVM runs on, null when the profiler has no build for it.
     */
    public static CommonSettings get() {
        String os = Platform.OS_NAME.toLowerCase();
        String arch = Platform.OS_ARCH.toLowerCase();
        if (os.startsWith("windows"))
            return WINDOWS;
        if (os.startsWith("mac"))
            return MACOS;
        if (os.startsWith("linux"))
            return arch.startsWith("arm") || arch.startsWith("aarch") ? LINUX_ARM : arch.startsWith("ppc") ? LINUX_PPC : LINUX_X86;
        if (os.startsWith("sunos") || os.startsWith("solaris"))
            return arch.contains("86") || arch.equals("amd64") ? SOLARIS_X86 : SOLARIS_SPARC;
        if (os.startsWith("aix"))
            return AIX;
        if (os.startsWith("hp-ux"))
            return arch.startsWith("ia64") ? HPUX_IA64 : HPUX_PARISC;
        if (os.startsWith("freebsd"))
            return FREEBSD_X86;
        return null;
    }

    public static boolean isCurrent64Bit() {
        return "64".equals(System.getProperty("sun.arch.data.model")) || Platform.OS_ARCH.contains("64");
    }

    /**
     * The platform whose 32-bit or 64-bit descriptor this is, null for none.
     */
    public static CommonSettings forDescriptor(String descriptor) {
        for (CommonSettings settings : values()) {
            if (settings.getDescriptor(false).equals(descriptor) || settings.getDescriptor(true).equals(descriptor))
                return settings;
        }
        return null;
    }

    /**
     * The first platform of the operating system with this name, such as "windows", null for none.
     */
    public static CommonSettings forName(String name) {
        for (CommonSettings settings : values()) {
            if (settings.osName.equals(name))
                return settings;
        }
        return null;
    }

    /**
     * For example "linux-x64" for the 64-bit build on Linux x86.
     */
    public String getDescriptor(boolean is64) {
        return osName + "-" + (is64 ? arch64 : arch32);
    }

    public String getIdentifier() {
        return osName + "-" + arch32;
    }

    /**
     * The file name of a native library of this platform, for example "libname.so" or "name.dll".
     */
    public String getAgentName(String libraryName) {
        switch (this) {
        case WINDOWS:
            return libraryName + ".dll";
        case MACOS:
            return "lib" + libraryName + ".dylib";
        case HPUX_PARISC:
            return "lib" + libraryName + ".sl";
        default:
            return "lib" + libraryName + ".so";
        }
    }

    /**
     * How a command line of this platform refers to an environment variable.
     */
    public String variableReference(String variable) {
        return this == WINDOWS ? "%" + variable + "%" : "${" + variable + "}";
    }

    public String getFileSeparator() {
        return this == WINDOWS ? "\\" : "/";
    }

    /**
     * The suffix of the archive the agent for this platform comes in.
     */
    public String getArchiveSuffix() {
        return this == WINDOWS ? ".zip" : ".tar.gz";
    }
}
