/*
 * Builds a settings screen whose choices are all stored in AppPrefs preferences: a notification
 * switch, a notification scope, home regions and cities, and source channels. onCreate binds the
 * views, restores saved values, attaches listeners and starts two SettingsTask threads. The list
 * builders read the volatile cities and sources fields. Each time they run, they clear their
 * container and rebuild it, so they can be called again whenever a filter or the loaded data
 * changes. City toggles store lowercased names as keys, and saveHomeCity writes the changed set
 * back.
 */
package ru.jalnobex.app

import analytics.AnalyticsLogger
import app.common.AppPrefs
import core.RadixCheck
import app.threat.Channel
import app.threat.CheckListener
import app.threat.CityCheckListener
import app.threat.NotifyToggleListener
import app.threat.Place
import app.threat.RegionNormalizer
import app.threat.ScopeListener
import app.threat.SettingsTask
import app.threat.SortComparator
import app.threat.StringCallback
import app.threat.TextWatcherAdapter
import app.threat.ToggleCallback
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import io.appmetrica.analytics.AppMetrica
import java.util.Locale

class SettingsActivity : Activity() {

    lateinit var notifySwitch: Switch
    lateinit var scopeGroup: RadioGroup
    lateinit var regionFilter: EditText
    lateinit var regionList: LinearLayout
    lateinit var cityFilter: EditText
    lateinit var cityList: LinearLayout
    lateinit var sourceList: LinearLayout

    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var cities: List<Place> = emptyList()

    @Volatile
    var sources: List<Channel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        try {
            AppMetrica.reportEvent("settings_view")
        } catch (e: Throwable) {
        }

        notifySwitch = findViewById(R.id.notifySwitch)
        scopeGroup = findViewById(R.id.scopeGroup)
        regionFilter = findViewById(R.id.regionFilter)
        regionList = findViewById(R.id.regionList)
        cityFilter = findViewById(R.id.cityFilter)
        cityList = findViewById(R.id.cityList)
        sourceList = findViewById(R.id.sourceList)

        val prefs = AppPrefs.prefs
        notifySwitch.isChecked = prefs.getBoolean("notify_enabled", true)

        // POST_NOTIFICATIONS is a runtime permission only from API 33. It is requested only while
        // notifications are enabled, which defaults to true. Request code 9001 is matched again in
        // onRequestPermissionsResult.
        if (prefs.getBoolean("notify_enabled", true) && Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9001)
            }
        }

        // Scope 0 checks the own button and 1 checks the near button. Any other stored value,
        // including the default 2, checks all.
        when (prefs.getInt("notify_scope", 2)) {
            0 -> scopeGroup.check(R.id.scope_own)
            1 -> scopeGroup.check(R.id.scope_near)
            else -> scopeGroup.check(R.id.scope_all)
        }

        notifySwitch.setOnCheckedChangeListener(NotifyToggleListener(this, 0))

        scopeGroup.setOnCheckedChangeListener(ScopeListener(this))

        // Renders each list once with an empty filter. The text watchers then rebuild the lists on
        // every edit.
        updateRegionList("")
        regionFilter.addTextChangedListener(TextWatcherAdapter(StringCallback(this, 0)))

        updateCityList("")
        cityFilter.addTextChangedListener(TextWatcherAdapter(StringCallback(this, 1)))

        // Cities and source stats are loaded in the background
        Thread(SettingsTask(this, 0)).start()

        updateSourceList()
        Thread(SettingsTask(this, 3)).start()
    }

    fun updateRegionList(filter: String) {
        // Lowercases with the default locale, then with Locale.ROOT after trimming, so " Kursk "
        // becomes "kursk".
        val normalized = filter.lowercase(Locale.getDefault()).trim().lowercase(Locale.ROOT)
        val homeRegions = AppPrefs.prefs.getStringSet("home_regions", emptySet()) ?: emptySet()

        // Only regions whose country is exactly "Russia" or "Ukraine" are listed. A blank filter
        // keeps all of them, and SortComparator(0) orders the result.
        val regions = RegionNormalizer.regions
            .filter { it.country == "Russia" || it.country == "Ukraine" }
            .filter { if (normalized.isEmpty()) true else it.name.lowercase().contains(normalized) }
            .sortedWith(SortComparator(0))

        regionList.removeAllViews()
        regions.forEach { region ->
            regionList.addView(
                createCheckBox(
                    "${region.name} (${region.country})",
                    homeRegions.contains(region.name),
                    ToggleCallback(region, this)
                )
            )
        }

        // Matching cities are listed below the regions
        if (normalized.length > 0 && cities.isNotEmpty()) {
            // Deduplicates by normalizeCityName, so "г. Курск" and "Курск" collapse into whichever
            // comes first.
            val foundCities = cities
                .filter { it.name.lowercase().contains(normalized) || it.region.lowercase().contains(normalized) }
                .distinctBy { normalizeCityName(it.name) }

            // A second pass dedupes by the raw lowercased name, which is also the key stored in
            // home_cities.
            val cityKeys = LinkedHashSet<String>()
            val homeCities = AppPrefs.prefs.getStringSet("home_cities", emptySet()) ?: emptySet()
            foundCities.forEach { city ->
                val key = city.name.lowercase()
                if (cityKeys.add(key)) {
                    val count = if (city.count > 0) "  (${city.count})" else ""
                    val label = city.name + (if (city.region.isNotBlank()) " · ${city.region}" else "") + count
                    regionList.addView(createCheckBox("🏙 $label", homeCities.contains(key), CityCheckListener(this, key, 2)))
                }
            }
        }

        // Zero children only happens when no region matched and no city row was added.
        if (regionList.childCount == 0) {
            regionList.addView(createMessageView("Ничего не найдено"))
        }
    }

    /**
     * With a blank filter, shows the saved cities as checked rows followed by a hint. With a
     * filter, shows up to 60 deduplicated matches, each checked if it is already saved.
     */
    fun updateCityList(filter: String) {
        val selectedCities = AppPrefs.prefs.getStringSet("home_cities", emptySet()) ?: emptySet()
        val normalized = filter.lowercase(Locale.getDefault()).trim()

        cityList.removeAllViews()

        val renderedNames = HashSet<String>()
        if (normalized.isEmpty()) {
            // Each saved key is looked up in the loaded cities by its lowercased name to build a
            // richer label.
            selectedCities.toList().forEach { selected ->
                val city = cities.firstOrNull { it.name.lowercase() == selected }
                val label = city?.let {
                    it.name + (if (it.region.isNotBlank()) " · ${it.region}" else "")
                } ?: selected.replaceFirstChar { it.uppercase() }
                cityList.addView(createCheckBox(label, true, CityCheckListener(this, selected, 0)))
                renderedNames.add(selected)
            }
            if (cities.isEmpty()) {
                cityList.addView(createMessageView("Загрузка списка городов…"))
            } else if (selectedCities.isEmpty()) {
                cityList.addView(createMessageView("Начните вводить название города или региона"))
            } else {
                cityList.addView(createMessageView("↓ введите название, чтобы добавить город"))
            }
            return
        }

        // The 60-row cap is applied after deduplication, so it counts distinct normalized names.
        val found = cities
            .filter { it.name.lowercase().contains(normalized) || it.region.lowercase().contains(normalized) }
            .distinctBy { normalizeCityName(it.name) }
            .take(60)

        // An empty match list means the data is still loading if cities is empty, and otherwise
        // that nothing matched.
        if (found.isEmpty()) {
            cityList.addView(
                createMessageView(
                    if (cities.isEmpty()) "Загрузка списка городов…" else "Ничего не найдено"
                )
            )
            return
        }

        found.forEach { city ->
            val key = city.name.lowercase()
            // renderedNames is empty in this branch, so here it only drops rows whose lowercased
            // name repeats.
            if (renderedNames.add(key)) {
                val label = city.name +
                    (if (city.region.isNotBlank()) " · ${city.region}" else "") +
                    (if (city.count > 0) "  (${city.count})" else "")
                cityList.addView(
                    createCheckBox(label, selectedCities.contains(key), CityCheckListener(this, key, 1))
                )
            }
        }
    }

    fun updateSourceList() {
        sourceList.removeAllViews()
        // Returns early while sources is empty, so the header and the rows appear only once data
        // exists.
        if (sources.isEmpty()) {
            sourceList.addView(createMessageView("Загрузка списка источников…"))
            return
        }

        // The header tells the user that an empty selection means all sources. With three channels
        // saved, it shows the count (3).
        val selected = AppPrefs.prefs.getStringSet("sources", emptySet()) ?: emptySet()
        sourceList.addView(
            createMessageView(
                if (selected.isEmpty()) {
                    "Отмечены будут только выбранные каналы. Сейчас: все источники."
                } else {
                    "Показываются только отмеченные каналы (${selected.size})."
                }
            )
        )

        // Flags come from the country code without regard to case, so "ru" and "RU" both get the
        // Russian flag. Any other code gets the antenna icon.
        sources.sortedWith(SortComparator(1)).forEach { source ->
            val country = when (source.country.uppercase()) {
                "RU" -> "🇷🇺"
                "UA" -> "🇺🇦"
                else -> "📡"
            }
            val label = "$country ${source.channel}${if (source.count > 0) "  (${source.count})" else ""}"
            sourceList.addView(
                createCheckBox(label, selected.contains(source.channel), ToggleCallback(this, source))
            )
        }
    }

    /**
     * Builds a full-width white checkbox row. The state toggle is passed to the listener wrapped
     * in CheckListener.
     */
    fun createCheckBox(
        title: String,
        checked: Boolean,
        listener: (Boolean) -> Unit
    ): CheckBox {
        return CheckBox(this).apply {
            text = title
            // Set before the listener is attached, so building a row never fires the callback.
            isChecked = checked
            setTextColor(resources.getColor(android.R.color.white, null))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setOnCheckedChangeListener(CheckListener(listener, 0))
        }
    }

    fun createMessageView(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(resources.getColor(android.R.color.darker_gray, null))
            textSize = 12f
            setPadding(8, 8, 8, 8)
        }
    }

    /**
     * Adds or removes one lowercased city key. Repeating the same call leaves the set unchanged.
     */
    fun saveHomeCity(cityName: String, selected: Boolean) {
        val prefs = AppPrefs.prefs
        // The set from getStringSet is copied into a new mutable set instead of being edited in
        // place.
        val cities = (prefs.getStringSet("home_cities", emptySet()) ?: emptySet()).toMutableSet()
        if (selected) cities.add(cityName) else cities.remove(cityName)
        // apply() writes asynchronously. The analytics event then reports the new total size of
        // the set.
        prefs.edit().putStringSet("home_cities", cities).apply()
        AnalyticsLogger.logEvent(
            "city_select",
            mapOf("checked" to selected, "total" to cities.size)
        )
        // Called after the preference write, so it runs with the updated set already in memory.
        RadixCheck.refresh(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as after a cancelled request, is treated as a denial. Any first
        // result other than PERMISSION_GRANTED shows the warning.
        if (requestCode == 9001 && (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(
                this,
                "Уведомления запрещены системой. Включите их в настройках приложения, иначе пуши о опасности не придут.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        @JvmStatic
        fun normalizeCityName(value: String): String {
            var text = value.lowercase().trim()
            val prefixes = listOf(
                "мо ",
                "г ",
                "г. ",
                "п ",
                "пгт ",
                "город ",
                "посёлок ",
                "поселок "
            )
            // Prefixes are tried in list order, so "г " is checked before "г. " and "пгт ".
            prefixes.forEach { prefix ->
                if (text.startsWith(prefix)) {
                    text = text.substring(prefix.length).trim()
                    // Returning on the first match strips a single prefix only, so "г пгт Х"
                    // becomes "пгт х".
                    return text
                }
            }
            return text
        }
    }
}
