/*
 * Runs one deferred job chosen by kind, reading its four untyped values back through unchecked
 * casts that differ per branch. Kind 0 shows an update dialog, kind 1 wires place autocomplete
 * into a widget setup screen, kinds 4 and 5 reschedule or update background work, and the other
 * kinds forward their values to static helpers. Each caller must put every value in the slot its
 * branch casts, or run() throws ClassCastException. Any kind outside 0 to 6 falls into the last
 * branch.
 */
package app.threat

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.impl.WorkDatabase
import app.widget.SuggestAdapter
import com.yandex.div.core.images.DivImageDownloadCallback
import com.yandex.mobile.ads.impl.e20
import io.appmetrica.analytics.impl.A0_2
import io.appmetrica.analytics.impl.G0_2
import io.appmetrica.analytics.plugins.PluginErrorDetails
import ru.jalnobex.app.MainActivity
import ru.jalnobex.app.R
import ru.jalnobex.app.widget.WidgetConfigActivity
import workimpl.Scheduler
import workimpl.Schedulers
import workimpl.WorkManagerCore
import workmodel.WorkIdentifier
import workmodel.WorkOperation
import worktask.EnqueueNewWork
import workupdate.WorkUpdater

/** Выполняет одну из нескольких отложенных задач, выбранную по [kind]. */
class TaskRunnable(
    val target: Any?,
    val data: Any?,
    val items: Any?,
    val holder: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Swaps the loader and the string into the primary order, so the string lands in data and the
     * loader in items, which is what branches 2 and 3 cast.
     */
    constructor(ref: kotlin.jvm.internal.Ref.ObjectRef<*>, loader: e20, data: String, holder: Any?, kind: Int) :
        this(ref, data, loader, holder, kind)

    /**
     * Always builds a kind 1 task, with initialPlace in data, the place list in items and the text
     * field in holder.
     */
    constructor(activity: WidgetConfigActivity, places: List<Place>, placeText: AutoCompleteTextView, initialPlace: String) :
        this(activity, initialPlace, places, placeText, 1)

    override fun run() {
        when (kind) {
            0 -> {
            val activity = target as MainActivity
            // Returns early so no dialog is built on an activity that is already closing.
            if (activity.isFinishing) return
            val versionName = data as String
            val releaseNotes = items as String
            val url = holder as String
            // Release notes are appended after a blank line only when they hold non-whitespace
            // text, so empty notes leave just the formatted update message.
            val message = activity.getString(R.string.update_message, versionName) + if (releaseNotes.isNotBlank()) "\n\n" + releaseNotes else ""
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.update_download) { _, _ ->
                    try {
                        // If no app can open the URL, startActivity throws and the catch shows the
                        // raw URL in a long toast instead.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                        android.widget.Toast.makeText(activity, url, android.widget.Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(R.string.update_later, OnboardingDialogListener(1, versionName))
                .show()
            }
            1 -> {
            val activity = target as WidgetConfigActivity
            val suggests = items as List<Place>
            val placeText = holder as AutoCompleteTextView
            val initialPlace = data as String
            val adapter = SuggestAdapter(activity, suggests)
            placeText.setAdapter(adapter)
            
            // initialPlace is read as "lon,lat". For example, "37.62,55.75" gives lon 37.62 and
            // lat 55.75, and the first suggestion within 0.01 on both axes is preselected. A
            // missing or unparsable part leaves nothing selected.
            if (initialPlace.isNotBlank()) {
                val coords = initialPlace.split(",")
                val initLon = coords.getOrNull(0)?.toDoubleOrNull()
                val initLat = coords.getOrNull(1)?.toDoubleOrNull()
                if (initLon != null && initLat != null) {
                    val selected = suggests.find { Math.abs(it.lon - initLon) < 0.01 && Math.abs(it.lat - initLat) < 0.01 }
                    if (selected != null) {
                        activity.selectedPlace = selected
                        placeText.setText(selected.name, false)
                    }
                }
            }
            // The position indexes adapter.filtered, the list shown in the dropdown, not the
            // original suggests list.
            placeText.setOnItemClickListener { _, _, position, _ ->
                activity.selectedPlace = adapter.filtered[position]
            }
            // The watcher is added after the preselecting setText, so that call does not clear the
            // selection.
            placeText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val q = s?.toString().orEmpty()
                    // Any edit that makes the text differ from the selected name clears the
                    // selection, so a place counts as chosen only while the field shows its exact
                    // name.
                    if (activity.selectedPlace?.name != q) activity.selectedPlace = null
                }
            })
            // Called after the adapter, listeners and any preselection are set up.
            activity.refreshUi()
            }
            2 -> {
            // Forwards the ref, loader, string and ImageView to e20.d.
            e20.d(
                target as kotlin.jvm.internal.Ref.ObjectRef<*>,
                items as e20,
                data as String,
                holder as ImageView
            )
            }
            3 -> {
            e20.f(
                target as kotlin.jvm.internal.Ref.ObjectRef<*>,
                items as e20,
                data as String,
                holder as DivImageDownloadCallback
            )
            }
            4 -> {
            val schedulers = target as List<Scheduler>
            // Cancels the work's spec id in every scheduler before scheduling again with the given
            // configuration and database.
            for (scheduler in schedulers) {
                scheduler.cancel((data as WorkIdentifier).workSpecId)
            }
            Schedulers.schedule(items as Configuration, holder as WorkDatabase, schedulers)
            }
            5 -> {
            val workManager = target as WorkManagerCore
            val callback = data as WorkOperation
            val enqueueNew = items as EnqueueNewWork
            val request = holder as androidx.work.A_2
            val workDatabase = workManager.workDatabase
            val workSpecDao = workDatabase.t()
            val idAndStates = workSpecDao.getIdAndStatesForName("threat_check_periodic")
            // More than one entry under the fixed name is treated as a chain and reported as
            // failed.
            if (idAndStates.size > 1) {
                callback.setState(androidx.work.w_2(UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.")))
            } else {
                val current = idAndStates.firstOrNull()
                if (current == null) {
                    enqueueNew.invoke()
                } else {
                    val spec = workSpecDao.getWorkSpec(current.id)
                    if (spec == null) {
                        callback.setState(androidx.work.w_2(IllegalStateException("WorkSpec with ${current.id}, that matches a name \"threat_check_periodic\", wasn't found")))
                    } else if (!spec.isPeriodic()) {
                        callback.setState(androidx.work.w_2(UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.")))
                    } else if (current.state == 6) {
                        workSpecDao.delete(current.id)
                        enqueueNew.invoke()
                    } else {
                        // Reuses the existing id so the update replaces the stored spec instead of
                        // adding one; any throwable from updateWork becomes a failure state.
                        val updatedSpec = request.b.copy(id = current.id)
                        try {
                            WorkUpdater.updateWork(workManager.processor, workDatabase, workManager.configuration, workManager.schedulers, updatedSpec, request.c)
                            callback.setState(androidx.work.z_2.u1)
                        } catch (err: Throwable) {
                            callback.setState(androidx.work.w_2(err))
                        }
                    }
                }
            }
            }
            6 -> {
            A0_2.a(
                target as A0_2,
                data as String,
                items as String,
                holder as String
            )
            }
            else -> {
            // Reached for every kind not matched above.
            G0_2.a(
                target as G0_2,
                data as String,
                items as String,
                holder as PluginErrorDetails
            )
            }
        }
    }
}
