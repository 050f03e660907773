/*
 * Gives serializable models a deepCopy that writes the object graph to an in-memory byte array and
 * reads it back as a new instance.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.os.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutput
import java.io.ObjectOutputStream
import java.io.Serializable

open class BaseModel : Serializable {
    // Copies the object through a serialization round trip
    fun <T : Serializable> deepCopy(): T {
        val bos = ByteArrayOutputStream()
        val out: ObjectOutput = ObjectOutputStream(bos)
        // A write failure, such as a field that isn't serializable, is only logged and not
        // rethrown, so the read below works on whatever bytes were written.
        try {
            out.writeObject(this)
        } catch (e: Exception) {
            Logger.e("BaseModel"
                , e.message.toString()
                , e)
        } finally {
            out.close()
        }

        val bis = ByteArrayInputStream(bos.toByteArray())
        val input = ObjectInputStream(bis)

        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return input.readObject() as T
    }
}
