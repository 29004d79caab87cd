/*
 * Checks two text helpers of the list screens: normalizeForSearch, which trims, lowercases and
 * strips accents, and railClockOrNull, which turns a clock time or the time part of an ISO
 * date-time into two-digit HH:mm and gives null for anything else.
 */
package com.pelnolio.ui

import com.pelnolio.ui.components.normalizeForSearch
import com.pelnolio.ui.components.railClockOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ListRulesTest {
    @Test
    fun searchIgnoresAccentsCaseAndOuterSpaces() {
        assertEquals("setubal", "  SETÚBAL ".normalizeForSearch())
        assertEquals("alcantara-mar", "Alcântara-Mar".normalizeForSearch())
    }

    @Test
    fun railClockReadsClockTimesAndRejectsLabels() {
        assertEquals("07:05", "7:05".railClockOrNull())
        assertEquals("10:05", "2026-12-17T10:05:00".railClockOrNull())
        for (label in listOf("--:--", "Em Circulação", "Previsto", "123:45")) assertNull(label.railClockOrNull())
        assertNull(railClockOrNull(null))
    }
}
