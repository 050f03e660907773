/*
 * Parcels a nullable Duration as a presence flag, then whole milliseconds, using readNullable and
 * writeNullable so both directions stay in step.
 */
package com.velbelix.lib.common

import android.os.Parcel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.android.parcel.Parceler

object DurationParceler: Parceler<Duration?> {
    override fun create(parcel: Parcel): Duration? {
        return parcel.readNullable {  parcel.readLong().milliseconds }
    }

    override fun Duration?.write(parcel: Parcel, flags: Int) {
        // Fractions of a millisecond are dropped, so 1.5 ms is read back as 1 ms.
        parcel.writeNullable(this) { b -> parcel.writeLong(b.inWholeMilliseconds) }
    }
}
