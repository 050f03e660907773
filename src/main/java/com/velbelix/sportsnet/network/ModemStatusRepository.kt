/*
 * Asks the modem-status API and returns true only when the wrapped response is on plant and its
 * account type is exactly "RESIDENTIAL". Exceptions from the API call reach the caller.
 */
package com.velbelix.sportsnet.network

import com.velbelix.sportsnet.network.interfaces.ModemStatusApi
import timber.log.Timber

class ModemStatusRepository(private val api: ModemStatusApi) {

    suspend fun isUserOnSpectrumModem(): Boolean {
        var isOnSpectrumModem = false
        val modemStatus = api.getSpectrumModemStatus()
        if (modemStatus.wrappedResponse.isOnPlant && modemStatus.wrappedResponse.accountType == "RESIDENTIAL") {
            isOnSpectrumModem = true
        }
        Timber.d("Updated user on Spectrum modem status to:  %s", isOnSpectrumModem)

        return isOnSpectrumModem
    }
}
