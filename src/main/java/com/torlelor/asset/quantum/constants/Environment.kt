package com.torlelor.asset.quantum.constants

/**
 * Deployment environment named by the "appEnvName" init value.
 */
enum class Environment(val value: String) {
    /**
     * These value strings, not the constant names, are what appEnvName carries.
     */
    DEV("dev"),
    PROD("prod")
}
