/*
 * Reads the release properties file from a zendeno installation, located from the executable path,
 * into a map, and parses its version entry into major, minor and patch numbers. If the path or
 * file is missing, or reading fails, the map keeps whatever was read and any absent version part
 * is 0.
 */
package com.zendeno.integrations.ide

import java.io.File

@Suppress("MemberVisibilityCanPrivate", "MemberVisibilityCanBePrivate")
class VersionInfo(zendenoExecutable: String?) {
    val properties: Map<String, String>
    val major: Int
    val minor: Int
    val patch: Int

    // The executable lives in bin/ (or bin/macos/), the release file in the directory above
    private fun resolveRootDir(zendenoExecutable: String?): File? {
        if (zendenoExecutable == null) return null
        val parent = File(zendenoExecutable).parentFile ?: return null
        // Example: /opt/z/bin/macos/zendeno resolves to /opt/z, and so does /opt/z/bin/zendeno.
        val file: File? = if (parent.name == "macos") parent.parentFile else parent
        return file?.parentFile
    }

    /**
     * True below major 9, or at 9 with minor under 9, so 9.12 gives false and 8.5 gives true.
     */
    fun isPreJava9(): Boolean = major == 9 && minor < 9 || major < 9

    init {
        val map = HashMap<String, String>()
        try {
            resolveRootDir(zendenoExecutable)?.let { rootDir ->
                val releaseFile = File(rootDir, releaseFile)
                if (releaseFile.isFile) {
                    @Suppress("SpellCheckingInspection")
                    releaseFile.bufferedReader().forEachLine(PropertyLineParser(map))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        properties = map

        // Splits on both dot and underscore, so 1.8.0_202 yields 1, 8, 0 and 202, and only the
        // first three are read. An absent key gives 0.0.0.
        val toVersionElements = map[versionKey]?.trim()?.split(".", "_")
        major = toVersionElements?.getOrNull(0)?.toNumberOrNull()?.toInt() ?: 0
        minor = toVersionElements?.getOrNull(1)?.toNumberOrNull()?.toInt() ?: 0
        patch = toVersionElements?.getOrNull(2)?.toNumberOrNull()?.toInt() ?: 0
    }

    companion object {
        @JvmStatic
        val releaseFile = "release"
        @JvmStatic
        val versionKey = "zendenoVersion"
    }
}
