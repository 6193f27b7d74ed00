/*
 * Checks that ThreatApi's fetches fall back to empty results or null when the server is down or
 * answers with HTML. It also pins the exact outputs of the region and place normalizers and of
 * colour parsing.
 */
package ru.jalnobex.app

import android.graphics.Color
import app.common.PlaceNameNormalizer
import app.threat.RegionNormalizer
import app.threat.ThreatApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreatApiTest : ServerTest() {
    private val belgorod = "Белгородская область"

    @Test
    fun unreachableServerGivesEmptyResults() {
        serverDown()
        assertTrue(ThreatApi.fetchRegionThreats("").isEmpty())
        assertTrue(ThreatApi.fetchPlaces().isEmpty())
        assertEquals(null, ThreatApi.fetchWidgetAd())
        assertTrue(ThreatApi.fetchRegionFeed(5, belgorod, "").isEmpty())
    }

    @Test
    fun nonJsonAnswersGiveEmptyResults() {
        // Events are loaded first, so the HTML pages, not a lack of data, are what empty the
        // results.
        events(ev(belgorod, "Белгород", "shelling"))
        htmlPages()
        assertTrue(ThreatApi.fetchRegionThreats("").isEmpty())
        assertTrue(ThreatApi.fetchPlaceThreats(180, "", listOf("белгород")).isEmpty())
        assertTrue(ThreatApi.fetchPlaces().isEmpty())
        assertTrue(ThreatApi.fetchRegionFeed(5, belgorod, "").isEmpty())
    }

    @Test
    fun normalizersAndColours() {
        // The text is lower-cased and the region kind word and separators are dropped;
        // "автономный" goes too, but "округ" stays.
        assertEquals("московская", RegionNormalizer.normalize("Московская область"))
        assertEquals("хантымансийскийокруг", RegionNormalizer.normalize("Ханты-Мансийский автономный округ"))
        assertEquals("крым", RegionNormalizer.normalize("Республика Крым"))
        assertEquals("", RegionNormalizer.normalize(""))
        // one case suffix dropped, ё → е, separators gone
        assertEquals("курск", PlaceNameNormalizer.normalize("Курска"))
        assertEquals("орел", PlaceNameNormalizer.normalize("Орёл"))
        assertEquals("ростовнадону", PlaceNameNormalizer.normalize("Ростов-на-Дону"))
        // keeps at least two characters
        assertEquals("шу", PlaceNameNormalizer.normalize("Шуя"))
        assertEquals("ия", PlaceNameNormalizer.normalize("Ия"))
        // The Long literal needs toInt(); a six-digit hex colour comes back fully opaque, and text
        // that does not parse gives Color.GRAY.
        assertEquals(0xff112233.toInt(), ThreatApi.parseColor("#112233"))
        assertEquals(Color.GRAY, ThreatApi.parseColor("zz"))
    }
}
