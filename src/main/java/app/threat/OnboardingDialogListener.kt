/*
 * Handles dialog buttons in two modes. Option 0 refreshes the onboarding status text after regions
 * are picked. Any other option saves target, which must be a String, as the update version to
 * skip, then dismisses the dialog.
 */
package app.threat

import android.content.DialogInterface
import android.view.View
import app.common.AppPrefs
import ru.jalnobex.app.OnboardingActivity

class OnboardingDialogListener(
    private val option: Int,
    private val target: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (option) {
            0 -> {
                val activity = target as OnboardingActivity
                if (activity.homeRegions.isEmpty()) {
                    activity.status.text = "Регион не выбран"
                } else {
                    // Shows the count and the first region, adding an ellipsis when more than one
                    // is chosen; for example, three regions give "Выбрано: 3 рег. (first…)".
                    activity.status.text = "Выбрано: ${activity.homeRegions.size} рег. (${activity.homeRegions.first()}${if (activity.homeRegions.size > 1) "…" else ""})"
                    activity.btnContinue.visibility = View.VISIBLE
                }
            }
            else -> {
                AppPrefs.prefs.edit().putString("update_skip_version", target as String).apply()
                // The !! throws if the dialog is null.
                dialog!!.dismiss()
            }
        }
    }
}
