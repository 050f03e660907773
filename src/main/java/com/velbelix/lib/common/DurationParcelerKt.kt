/*
 * Marks nullable Parcel values with a leading int: 0 for null, or 1 followed by the value.
 */
package com.velbelix.lib.common

import android.os.Parcel

inline fun <T> Parcel.readNullable(reader: () -> T): T? {
    // Any nonzero flag is treated as present.
    if (this.readInt() == 0) return null
    return reader()
}

inline fun <T> Parcel.writeNullable(value: T?, writer: (T) -> Unit) {
    if (value == null) this.writeInt(0)
    else {
        this.writeInt(1)
        writer.invoke(value)
    }
}
