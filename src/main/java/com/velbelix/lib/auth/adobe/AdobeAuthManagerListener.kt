/*
 * Callback contract for reporting that authentication was cancelled.
 */
package com.velbelix.lib.auth.adobe

interface AdobeAuthManagerListener {
    fun onAuthCancel()
}
