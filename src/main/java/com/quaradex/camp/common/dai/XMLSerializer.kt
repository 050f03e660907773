/*
 * Turns XML strings into the requested type using one lazily created Simple XML Persister, and
 * lets read failures propagate as exceptions.
 */
package com.quaradex.camp.common.dai

import org.simpleframework.xml.core.Persister

object XMLSerializer {
    val simpleXmlPersister: Persister by lazy {
        Persister()
    }

    @Throws(Exception::class)
    inline fun <reified T> deserialize(value: String): T {
        return simpleXmlPersister.read(T::class.java, value)
    }
}
