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
    fun fetchesParseWhatTheServerComputed() {
        events(
            ev(belgorod, "Белгород", "bpla", ago = 40, channel = "a"),
            ev(belgorod, "Белгород", "pvo", ago = 10, channel = "b"),
            ev(belgorod, "Шебекино", "shelling", ago = 300, channel = "a"),
            ev("Курская область", "Курск", "missile", ago = 20, channel = "a"),
        )
        val regions = ThreatApi.fetchRegionThreats("")
        val bel = regions.getValue(RegionNormalizer.normalize(belgorod))
        assertEquals(belgorod, bel.regionName)
        assertEquals(3, bel.level)
        assertEquals(2, bel.current)
        assertEquals("pvo", bel.lastType)
        assertEquals("https://example.org/Белгород/10", bel.sourceUrl)
        assertEquals(2, bel.events)
        // src filter: only channel b
        assertEquals(setOf(RegionNormalizer.normalize(belgorod)), ThreatApi.fetchRegionThreats("b").keys)

        val places = ThreatApi.fetchPlaceThreats(180, "", listOf("белгород"))
        assertEquals(setOf("белгород"), places.keys)
        assertEquals(2, places.getValue("белгород").cur)

        assertEquals(setOf("Белгород", "Шебекино", "Курск"), ThreatApi.fetchPlaces().map { it.name }.toSet())
        val feed = ThreatApi.fetchRegionFeed(1, belgorod, "")
        assertEquals(1, feed.size)
        assertEquals("pvo Белгород", feed[0].text)
        assertEquals(2, feed[0].level)
    }

    @Test
    fun unreachableServerGivesEmptyResults() {
        serverDown()
        assertTrue(ThreatApi.fetchRegionThreats("").isEmpty())
        assertTrue(ThreatApi.fetchPlaces().isEmpty())
        assertEquals(null, ThreatApi.fetchWidgetAd())
        assertTrue(ThreatApi.fetchRegionFeed(5, belgorod, "").isEmpty())
    }

    @Test
    fun normalizersAndColours() {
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
        assertEquals(0xff112233.toInt(), ThreatApi.parseColor("#112233"))
        assertEquals(Color.GRAY, ThreatApi.parseColor("zz"))
    }
}
