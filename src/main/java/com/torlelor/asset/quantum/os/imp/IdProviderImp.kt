/*
 * Each call returns a fresh random UUID in its hyphenated string form, whether it is for a visit
 * or a session.
 */
package com.torlelor.asset.quantum.os.imp

import com.torlelor.asset.quantum.os.IdProvider
import java.util.UUID

class IdProviderImp : IdProvider {

    override fun generateVisitId(): String = UUID.randomUUID().toString()

    override fun generateSessionId(): String = UUID.randomUUID().toString()

}
