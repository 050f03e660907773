/*
 * Holds key strings whose values mix camelCase and snake_case and do not always echo the constant
 * name, as CRASH_POINT holds "crashPointKey", so refer to the constants rather than retyping
 * values.
 */
package com.torlelor.asset.quantum.constants

object StorageKey {
    const val SPECS_HASH = "specsHash"
    const val PREVIOS_VISIT_ID = "previousVisitId"
    const val VIPER_LOCAL_CONFIGURATION =  "viper_local_configuration"
    const val VIPER_LOCAL_CONFIGURATION_VERSION = "viper_local_configuration_version"
    const val BACKGROUNDED_TIMESTAMP = "backgroundedTimestamp"
    const val CRASH_POINT = "crashPointKey"
    const val IS_FIRST_LAUNCH_KEY = "isFirstLaunchKey"
}
