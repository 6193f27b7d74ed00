/*
 * Handles the three onboarding buttons, chosen by option: find the user's location, pick regions
 * by hand, or finish. The location path requests runtime permission when neither fine nor coarse
 * access is granted, and otherwise calls requestLocation directly. Manual picking edits
 * activity.homeRegions live from a multi-choice dialog. Finishing saves that set, marks onboarding
 * done and moves on to MainActivity.
 */
package app.threat

import analytics.AnalyticsLogger
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import app.common.AppPrefs
import core.RadixCheck
import ru.jalnobex.app.MainActivity
import ru.jalnobex.app.OnboardingActivity
import ru.jalnobex.app.R

class OnboardingClickListener(
    private val activity: OnboardingActivity,
    private val option: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (option) {
            0 -> {
                val fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (!fine && !coarse) {
                    // Both permissions are requested together; 101 is the request code the result
                    // comes back with.
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        101
                    )
                } else {
                    activity.requestLocation()
                }
            }
            1 -> {
                // Only regions whose country is Russia or Ukraine are offered, sorted by name. The
                // checked array marks those already in homeRegions, so reopening the dialog shows
                // the current picks.
                val regions = RegionNormalizer.regions
                    .filter { it.country == "Russia" || it.country == "Ukraine" }
                    .map { it.name }
                    .sorted()
                val regionsArr = regions.toTypedArray()
                val checked = BooleanArray(regions.size) { activity.homeRegions.contains(regions[it]) }
                AlertDialog.Builder(activity).setTitle(R.string.region_pick_title)
                    .setMultiChoiceItems(regionsArr, checked) { _: DialogInterface, w: Int, c: Boolean ->
                        val n = regions[w]
                        // Each toggle changes homeRegions at once, so picks made before Cancel are
                        // kept. OK only refreshes the status through OnboardingDialogListener
                        // option 0.
                        if (c) activity.homeRegions.add(n) else activity.homeRegions.remove(n)
                    }
                    .setPositiveButton(android.R.string.ok, OnboardingDialogListener(0, activity))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            else -> if (activity.homeRegions.isNotEmpty()) {
                // Nothing happens while homeRegions is empty. Two separate edits each apply
                // asynchronously, and the region set is written before the onboarding_done flag.
                AppPrefs.prefs.edit().putStringSet("home_regions", activity.homeRegions.toSet()).apply()
                AppPrefs.prefs.edit().putBoolean("onboarding_done", true).apply()
                AnalyticsLogger.logEvent("onboarding_done", "regions", activity.homeRegions.size)
                RadixCheck.start(activity)
                activity.startActivity(Intent(activity, MainActivity::class.java))
                // Finishing removes onboarding from the back stack, so Back from MainActivity does
                // not return to it.
                activity.finish()
            }
        }
    }
}
