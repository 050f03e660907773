/*
 * Checks that Version compares dotted parts as integers, so 4.0.16 is greater than 4.0.9, and that
 * missing trailing parts count as zero, so 4.1 equals 4.1.0.
 */
package com.velbelix.lib.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {

    @Test
    fun ordersPartByPartAsNumbers() {
        assertTrue(Version("4.0.16") < Version("4.1"))
        assertTrue(Version("4.0.16") < Version("4.0.17"))
        assertTrue(Version("4.0.16") > Version("4.0.9"))
        assertTrue(Version("10.0") > Version("9.9.9"))
        assertEquals(0, Version("4.1").compareTo(Version("4.1.0")))
        assertEquals(Version("4.1"), Version("4.1.0"))
    }
}
