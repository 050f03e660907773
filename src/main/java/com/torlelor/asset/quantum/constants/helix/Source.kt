/*
 * Pairs the two origins, client and sdk, with their lowercase string values.
 */
package com.torlelor.asset.quantum.constants.helix

enum class Source(val value: String) {
    CLIENT("client"),
    SDK("sdk")
}
