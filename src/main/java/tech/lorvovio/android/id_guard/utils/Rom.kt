/*
 * Detects vendor Android ROMs by reading system properties through the getprop shell command. Each
 * getter runs a new process on every access, since nothing is cached.
 */
package tech.lorvovio.android.id_guard.utils

object Rom {

    /**
     * has Huawei EMUI ? true : false.
     */
    val isHuaweiEmui get() = hasSystemProperty(RomSystemProperty.KEY_HUAWEI_EMUI)

    /**
     * has Xiaomi MIUI ? true : false.
     */
    val isXiaomiMiui get() = hasSystemProperty(RomSystemProperty.KEY_XIAOMI_MIUI)

    /**
     * has Oppo ColorOS ? true : false.
     */
    val isOppoColorOS get() = hasSystemProperty(RomSystemProperty.KEY_OPPO_COLOROS)

    /**
     * has OnePlus HydrogenOS ? true : false.
     */
    val isOnePlusHydrogenOS get() = hasSystemProperty(RomSystemProperty.KEY_ONEPLUS_HYDROGENOS, "Hydrogen")

    /**
     * True only when the property value contains expect, ignoring case.
     */
    private fun hasSystemProperty(key: String, expect: String): Boolean {
        val p = getProperty(key)
        return p != null && p.contains(expect, ignoreCase = true)
    }

    /**
     * True for any non-empty value, since only the property's presence matters here.
     */
    private fun hasSystemProperty(key: String): Boolean {
        val p = getProperty(key)
        return p != null && !p.isEmpty()
    }

    /**
     * Returns the first line of getprop output, or null if the command fails. Any Throwable,
     * including a failed exec, yields null, so every getter then reads false.
     */
    private fun getProperty(key: String): String? {
        return try {
            val process = Runtime.getRuntime().exec("getprop $key")
            process.inputStream.use {
                it.bufferedReader().readLine()
            }
        } catch (e: Throwable) {
            null
        }

    }

    /**
     * Property keys whose presence or value marks each ROM.
     */
    object RomSystemProperty {
        const val KEY_HUAWEI_EMUI = "ro.build.version.emui"
        const val KEY_XIAOMI_MIUI = "ro.miui.ui.version.name"
        const val KEY_OPPO_COLOROS = "ro.build.version.opporom"
        const val KEY_ONEPLUS_HYDROGENOS = "ro.build.version.ota"
    }

}
