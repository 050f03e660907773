package com.quaradex.camp.common.dai.model

import android.util.Base64
import com.quaradex.camp.common.dai.XMLSerializer
import com.quaradex.camp.common.dai.model.vast.AdList
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * Top level tag around a VAST ad.
 * Content of the XML are Base64 encoded, this type provide utility to decode them
 */
@Root(strict = false)
class CharterAd {

    @field:Attribute
    var type = ""

    @field:Attribute
    var encoding = ""

    // Base64 encoded VAST document, decoded lazily into [vast]
    @field:Text
    var value = ""

    val vast: AdList by lazy {
        // Decoding runs only on first access, so an empty or invalid Base64 value fails here, not
        // while the manifest is parsed.
        val decodedBytes = Base64.decode(value, Base64.DEFAULT)
        val decoded = String(decodedBytes)
        // A null result from the persister throws here, and the failure is not cached, so the next
        // access retries the decode.
        XMLSerializer.simpleXmlPersister.read(AdList::class.java, decoded)!!
    }

}
