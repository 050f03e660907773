// Stand-in for the behind-the-modem check (behind_modem_url v1/on-plant): the household's modem state of stubs/data/modem.json, switchable at run time.
package com.velbelix.stubserver

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class ModemApi internal constructor(private val data: StubData) {
    /** Whether this machine sits behind the operator's modem; null = as stubs/data/modem.json says. */
    @Volatile
    var inHome: Boolean? = null

    internal fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "GET") return MockResponse().setResponseCode(405)
        val file = data.jsonObject("modem.json")
        val onPlant = inHome ?: (file["onPlant"] == true)
        return jsonResponse(200, mapOf("WrappedResponse" to mapOf(
            "IsOnPlant" to onPlant,
            "AccountType" to if (onPlant) file["accountType"] else null
        )))
    }
}
