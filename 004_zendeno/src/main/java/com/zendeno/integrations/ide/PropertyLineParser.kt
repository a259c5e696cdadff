package com.zendeno.integrations.ide

/**
 * Collects the KEY=value lines of a release file, without the quotes around a value.
 */
internal class PropertyLineParser(private val map: MutableMap<String, String>) : (String) -> Unit {
    override fun invoke(line: String) {
        val eq = line.indexOf('=')
        if (eq > 0) {
            map[line.substring(0, eq).trim()] = line.substring(eq + 1).trim().removeSurrounding("\"")
        }
    }
}

internal fun String.toNumberOrNull(): Number? = toIntOrNull()
