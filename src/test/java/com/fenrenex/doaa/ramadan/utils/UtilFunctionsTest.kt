/*
 * Checks that UtilFunctions.getDuration turns milliseconds into zero-padded minutes and seconds,
 * and adds an unpadded hour field only when there are hours: 3725000 ms gives 1:02:05.
 */
package com.fenrenex.doaa.ramadan.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilFunctionsTest {

    @Test
    fun durationsShowMinutesAndSecondsAndHoursWhenThereAreAny() {
        assertEquals("00:00", UtilFunctions.getDuration(0))
        assertEquals("01:05", UtilFunctions.getDuration(65000))
        assertEquals("1:02:05", UtilFunctions.getDuration(3725000))
    }
}
