/*
 * Subclasses HelixVersion, adding nothing and passing its version string straight through.
 */
package com.torlelor.asset.quantum.core.model.helix

class OneApp(
        version: String
) : HelixVersion(version = version)
