/*
 * Holds the Helix configuration host's base URL as a compile-time constant.
 */
package com.torlelor.asset.quantum.constants

object Endpoints {
     const val HELIX_ENDPOINT = "https://config-host.example"
}
