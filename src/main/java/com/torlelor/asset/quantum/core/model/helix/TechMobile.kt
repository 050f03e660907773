/*
 * A HelixVersion subtype that passes its version string straight through.
 */
package com.torlelor.asset.quantum.core.model.helix

class TechMobile(version: String) : HelixVersion(version)
