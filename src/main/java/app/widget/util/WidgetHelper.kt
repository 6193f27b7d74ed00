/*
 * Builds the home-screen widgets and supplies helpers for signatures, byte strings, alarms and
 * emoji deletion; each instance also serves several callback interfaces, switching on `kind`. The
 * feed widget path builds RemoteViews, points its list at FeedRemoteViewsService, wires open and
 * refresh PendingIntents, and then loads data on a background thread. The map widget path reads
 * per-widget prefs and derives a cache key from them. It starts a MapRenderTask when the cached
 * bitmap is missing or stale. It then draws the cached bitmap, or a locally drawn placeholder,
 * into a widget-sized bitmap with an overlay. Maps shared with MapWidgetProvider are only read or
 * changed inside `synchronized(MapWidgetProvider.widgetUpdater)`. Alarm schedule and cancel pairs
 * must build equal PendingIntents, with the same action and request code, so that cancel finds
 * what schedule registered.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.widget.util

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.view.inputmethod.InputConnection
import android.widget.RemoteViews
import androidx.emoji2.text.EmojiSpan
import app.common.AppPrefs
import appset.AppSetApi
import appset.AppSetCallback
import appset.AppSetClient
import appset.AppSetServiceProxy
import app.threat.RegionNormalizer
import hexcodec.HexDigits
import installer.DiagnosticCallback
import installer.ResultCallback
import app.widget.MapProjection
import app.widget.MapRenderTask
import maprender.StatusFetchTask
import app.widget.WidgetRefreshTask
import menu.MenuCallback
import menu.MenuModel
import okhttp3.Protocol
import okio.Buffer
import okio.ByteString
import remotecall.RemoteCallback
import ru.jalnobex.app.MainActivity
import ru.jalnobex.app.R
import ru.jalnobex.app.widget.FeedRemoteViewsService
import ru.jalnobex.app.widget.FeedWidgetProvider
import ru.jalnobex.app.widget.MapWidgetProvider
import shared.ParcelHeader
import shared.StatusCache
import sqlite.OpenHelper
import sqlite.OpenHelperConfig
import sqlite.OpenHelperFactory
import sqliteframework.PlatformOpenHelper
import taskresult.CompletionSource
import tasks.FeedLoadTask
import tasks.RegionDataTask
import tasks.TaskCallback
import text.MarkedSpannable
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * One class whose instances act as installer, diagnostic, remote-call, task, SQLite-factory and
 * menu callbacks. `kind` picks behaviour: an instance built with 14 stays silent in onResultCode
 * and logDiagnostic, and any other value logs through Log under the "ProfileInstaller" tag.
 */
class WidgetHelper(@JvmField val kind: Int) :
    ResultCallback,
    DiagnosticCallback,
    RemoteCallback,
    TaskCallback,
    OpenHelperFactory,
    MenuCallback {

    /**
     * Ignores `api` and fixes `kind` at 10, so instances made this way log installer results and
     * diagnostics.
     */
    constructor(api: AppSetApi) : this(10)

    /**
     * Returns the package's signing certificates read through the deprecated GET_SIGNATURES flag.
     * It throws NameNotFoundException when the package is not installed, and the result can be
     * null when the PackageInfo carries no signatures.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("PackageManagerGetSignatures")
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(
        packageManager: PackageManager,
        packageName: String,
    ): Array<Signature>? =
        packageManager
            .getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES,
            )
            .signatures

    /**
     * True only for MarkedSpannable instances; a null or plain String gives false.
     */
    fun isSpannedText(text: CharSequence?): Boolean {
        return text is MarkedSpannable
    }

    /**
     * Menu-close notifications are ignored.
     */
    override fun onProfileStatus(menu: MenuModel?, allMenusAreClosing: Boolean) {
    }

    /**
     * Turns an installer result code into a log line under the "ProfileInstaller" tag, unless
     * `kind` is 14, in which case nothing is logged.
     */
    override fun onResultCode(code: Int, data: Serializable?) {
        when (kind) {
            14 -> {}
            else -> {
                // Codes 9 and anything outside 1..11 map to an empty message, so they still
                // produce a log call with empty text.
                val resultMessage: String = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6, 7 and 8 are logged as errors with `data` attached as the throwable. For
                // these codes `data` must be a Throwable or null, or the cast throws
                // ClassCastException; all other codes log at debug level and ignore `data`.
                when (code) {
                    6, 7, 8 -> Log.e(
                        "ProfileInstaller",
                        resultMessage,
                        data as Throwable?
                    )
                    else -> Log.d("ProfileInstaller", resultMessage)
                }
            }
        }
    }

    /**
     * Passes every field of the configuration straight into a PlatformOpenHelper; nothing is
     * checked or defaulted here.
     */
    override fun createConfig(configuration: OpenHelperConfig): OpenHelper {
        return PlatformOpenHelper(
            configuration.context,
            configuration.name,
            configuration.callback,
            configuration.useNoBackupDirectory,
            configuration.allowDataLossOnRecovery,
        )
    }

    /**
     * Never lets a menu be skipped.
     */
    override fun canSkip(menu: MenuModel?): Boolean {
        return false
    }

    /**
     * Logs the compressed-profile diagnostic unless `kind` is 14.
     */
    override fun logDiagnostic() {
        when (kind) {
            14 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    /**
     * Sends a synchronous binder call that asks the app set service for an ID. The answer does not
     * come back through the reply parcel: it goes to the AppSetCallback binder written into the
     * request, which wraps `completion`. Both arguments must have the cast types, or
     * ClassCastException is thrown before any parcel is obtained.
     */
    override fun requestAppSetId(client: Any?, completion: Any?) {
        val appSetClient = client as AppSetClient
        val completionSource = completion as CompletionSource
        val appSetService = appSetClient.q() as AppSetServiceProxy
        val callback = AppSetCallback(completionSource)
        val data = Parcel.obtain()
        // The interface token must come first; the receiving side checks it before it reads the
        // rest of the request.
        data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService")
        // A 1 marks the request object as present before its body follows.
        data.writeInt(1)
        // empty request object
        ParcelHeader.finish(data, ParcelHeader.begin(data, 20293))
        // The callback binder goes after the request object, in the order the service reads its
        // arguments.
        data.writeStrongBinder(callback)
        val reply = Parcel.obtain()
        try {
            // Transaction code 1 with flags 0 is a blocking two-way call; readException rethrows
            // any exception that the remote side wrote into the reply.
            appSetService.remote.transact(1, data, reply, 0)
            reply.readException()
        } finally {
            // Both parcels are recycled in `finally`, so a failed transact or a rethrown remote
            // exception does not leak them.
            data.recycle()
            reply.recycle()
        }
    }

    companion object {

        /**
         * Shared nullable instance slot; it starts as null.
         */
        @JvmField
        var defaultInstance: WidgetHelper? = null

        /**
         * Second shared nullable instance slot; it also starts as null.
         */
        @JvmField
        var alternateInstance: WidgetHelper? = null

        /**
         * Checks a package's single signing certificate against KnownSignatures. A null
         * PackageInfo or a null signatures array yields false.
         */
        @JvmStatic
        fun isGoogleSigned(packageInfo: PackageInfo?): Boolean {
            if (packageInfo == null) {
                return false
            }
            // Play Store and Play services that are not system apps only match the first known certificate
            val expectAppFlagSet =
                ("com.android.vending" != packageInfo.packageName &&
                    "com.google.android.gms" != packageInfo.packageName ||
                    ((packageInfo.applicationInfo?.flags ?: 0) and
                        (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP or ApplicationInfo.FLAG_SYSTEM) != 0))
            // When `expectAppFlagSet` is true, any entry of KnownSignatures.certificates may
            // match; otherwise only certificates[0] counts. The `let` is only a null guard,
            // because findMatchingSignature reads the signatures from `packageInfo` itself.
            return if (expectAppFlagSet) {
                packageInfo.signatures?.let { findMatchingSignature(packageInfo, *KnownSignatures.certificates) } != null
            } else {
                packageInfo.signatures?.let { findMatchingSignature(packageInfo, KnownSignatures.certificates[0]) } != null
            }
        }

        /**
         * Returns the first entry of `signatures` that equals the package's certificate, or null.
         * An empty vararg, a null signatures array or more than one signature all give null.
         */
        @JvmStatic
        fun findMatchingSignature(
            packageInfo: PackageInfo,
            vararg signatures: CertificateData
        ): CertificateData? {
            val receivedSignature = packageInfo.signatures ?: return null
            // A package with several signers is rejected outright with a warning rather than
            // matched on any one of them. An empty array also lands here, although the warning
            // text speaks of more than one.
            if (receivedSignature.size != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                return null
            }
            // Wraps the raw certificate bytes so that equality against the known entries compares
            // certificate data.
            val cert = RawCertificateData(receivedSignature[0].toByteArray())
            for (knownSignature in signatures) {
                if (knownSignature == cert) {
                    return knownSignature
                }
            }
            return null
        }

        /**
         * Looks up the given labels in a sorted list of newline-separated rules.
         */
        @JvmStatic
        fun binarySearch(bytes: ByteArray, labels: Array<ByteArray>, labelIndex: Int): String? {
            // `low` and `high` are byte offsets into `bytes`, with `high` exclusive. Every rule
            // must end with '\n', including the last one, because the forward scan below stops
            // only at a newline.
            var low = 0
            var high = bytes.size
            while (low < high) {
                // The midpoint usually falls inside a rule, so the scan walks back to the
                // preceding newline, or to -1 at the start of the buffer, to find where that rule
                // begins.
                var lineStart = (low + high) / 2
                while (lineStart > -1 && bytes[lineStart] != '\n'.code.toByte()) {
                    lineStart--
                }
                val previousNewline = lineStart
                lineStart++
                var end = 1
                // `end` starts at 1 because each rule is taken to hold at least one byte before
                // its newline.
                while (bytes[lineStart + end] != '\n'.code.toByte()) {
                    end++
                }
                val lineEnd = lineStart + end
                val ruleLength = lineEnd - lineStart
                // The labels are compared as if joined with dots, starting at
                // `labels[labelIndex]`. Bytes are compared unsigned, so multibyte UTF-8 sorts
                // above ASCII.
                var currentLabel = labelIndex
                var labelByte = 0
                var ruleByte = 0
                var expectDot = false
                var compare: Int
                while (true) {
                    val left: Int
                    if (expectDot) {
                        left = '.'.code
                        expectDot = false
                    } else {
                        left = labels[currentLabel][labelByte].toInt() and 0xff
                    }
                    // A negative `compare` means the labels sort before this rule, and a positive
                    // one means after it.
                    compare = left - (bytes[lineStart + ruleByte].toInt() and 0xff)
                    if (compare != 0) {
                        break
                    }
                    ruleByte++
                    labelByte++
                    if (ruleByte == ruleLength) {
                        // The rule has run out. Whether the labels also ran out is settled by the
                        // length check below.
                        break
                    }
                    if (labels[currentLabel].size != labelByte) {
                        continue
                    }
                    if (currentLabel == labels.size - 1) {
                        // The last label has run out while rule bytes remain, so `compare` stays 0
                        // and the labels count as shorter, which sorts them before the rule.
                        break
                    }
                    // continue with the next label, separated by a dot
                    currentLabel++
                    expectDot = true
                    // Set to -1 because the increment after the dot comparison brings it to 0, the
                    // first byte of the next label.
                    labelByte = -1
                }
                if (compare >= 0) {
                    if (compare > 0) {
                        low = lineEnd + 1
                        continue
                    }
                    // Example: labels ["co","uk"] against rule "co.uk" compare c, o, '.', u, k.
                    // Both sides are then empty (0 and 0), so the rule is returned. Against rule
                    // "co", 2 label bytes ("uk") remain after 0 rule bytes, so the search moves to
                    // later lines.
                    val ruleBytesLeft = ruleLength - ruleByte
                    var labelBytesLeft = labels[currentLabel].size - labelByte
                    for (i in currentLabel + 1 until labels.size) {
                        labelBytesLeft += labels[i].size
                    }
                    // Labels longer than the rule sort after it, so the search continues past this
                    // line; equal lengths mean an exact match.
                    if (labelBytesLeft >= ruleBytesLeft) {
                        if (labelBytesLeft <= ruleBytesLeft) {
                            return String(bytes, lineStart, ruleLength, StandardCharsets.UTF_8)
                        }
                        low = lineEnd + 1
                        continue
                    }
                }
                // The labels sort before this rule, so the upper bound drops to the newline before
                // it, excluding the rule itself.
                high = previousNewline
            }
            return null
        }

        @JvmStatic
        fun protocolNames(protocols: List<Protocol>): List<String> {
            return protocols
                .filter {
                    it !== Protocol.HTTP_1_0
                }
                .map {
                    it.toString()
                }
        }

        @JvmStatic
        fun encodeProtocols(protocols: List<Protocol>): ByteArray {
            val mergedProtocols = protocolNames(protocols)

            val result = Buffer()

            // each name is prefixed with its length
            for (protocol in mergedProtocols) {
                result.writeByte(protocol.length)
                result.writeUtf8(protocol)
            }
            return result.readByteArray()
        }

        @JvmStatic
        fun decodeHex(hex: String): ByteString {
            // An odd length throws IllegalArgumentException before any decoding.
            require(hex.length % 2 == 0) { "Unexpected hex string: $hex" }
            val result = ByteArray(hex.length / 2)
            for (i in result.indices) {
                // Each output byte is the first digit shifted left by 4 plus the second digit. For
                // "1f", with digits 1 and 15, that is 16 + 15 = 31.
                val high = HexDigits.decode(hex[i * 2]) shl 4
                result[i] = (HexDigits.decode(hex[i * 2 + 1]) + high).toByte()
            }
            return ByteString(result)
        }

        @JvmStatic
        fun encodeUtf8(text: String): ByteString {
            // Encodes the text as UTF-8 and stores the source string in `utf8` on the result, so
            // the text form is kept with the bytes rather than decoded back from them.
            val bytes = text.toByteArray(Charsets.UTF_8)
            val byteString = ByteString(bytes)
            byteString.utf8 = text
            return byteString
        }

        @JvmStatic
        fun byteStringOf(bytes: ByteArray): ByteString {
            val length = bytes.size
            // The bounds check runs with offset 0 and the full length, so for any array it covers
            // the whole array.
            AppPrefs.checkOffsetAndCount(bytes.size, 0, length)
            // copyOfRange copies the bytes, so later writes to the caller's array do not reach the
            // ByteString.
            return ByteString(bytes.copyOfRange(0, length))
        }

        @JvmStatic
        fun isDalvik(): Boolean {
            // Compares the VM name property; if that property is absent it is null and the result
            // is false.
            return "Dalvik" == System.getProperty("java.vm.name")
        }

        @JvmStatic
        fun setUpdatedTime(views: RemoteViews, appWidgetId: Int) {
            // Fills the feed widget header with a title and the current time.
            var title = AppPrefs.regionOf(appWidgetId)
            // A blank title falls back to the first entry of AppPrefs.defaultRegions(), or to "" when that is empty.
            if (title.isBlank()) {
                title = AppPrefs.defaultRegions().firstOrNull() ?: ""
            }
            // Feed mode "status" adds a suffix to the title; any other mode adds none.
            val suffix = if (AppPrefs.feedMode(appWidgetId) == "status") " · статусы" else ""
            // If both the widget region and the first default region are blank, a fixed Russian
            // caption is shown, and the status suffix is left off in that case.
            views.setTextViewText(
                R.id.wf_title,
                if (title.isBlank()) "Сообщения" else title + suffix,
            )
            // The "updated" label shows the moment this method runs, formatted by the provider's
            // shared time format, not the time the data was fetched.
            views.setTextViewText(
                R.id.wf_updated,
                FeedWidgetProvider.timeFormat.format(Date()),
            )
        }

        /**
         * Builds the feed widget in one pass: list adapter, empty view, item and refresh click
         * handlers, and header. It pushes the views, tells the host the list data changed, and
         * then starts a FeedLoadTask on a new thread.
         */
        @JvmStatic
        fun updateFeedWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val views = RemoteViews(
                context.packageName,
                R.layout.widget_feed,
            )

            val intent = Intent(
                context,
                FeedRemoteViewsService::class.java,
            ).apply {
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId,
                )
                // Intent equality ignores extras, so a per-widget data URI keeps each widget's
                // adapter intent distinct; without it, every widget would share one
                // RemoteViewsService binding.
                data = Uri.parse("locatorfeed://widget/$appWidgetId")
            }
            views.setRemoteAdapter(
                R.id.wf_list,
                intent,
            )

            views.setEmptyView(
                R.id.wf_list,
                R.id.wf_empty,
            )

            val itemIntent = Intent(
                context,
                MainActivity::class.java,
            ).apply {
                // The list items all open MainActivity with this action; each row's fill-in intent
                // is merged into this template.
                action = "ru.jalnobex.app.OPEN_FROM_FEED"

                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The template must be FLAG_MUTABLE so the host can merge each row's fill-in extras
            // into it. The widget ID as request code keeps one template per widget.
            views.setPendingIntentTemplate(
                R.id.wf_list,
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    itemIntent,
                    PendingIntent.FLAG_MUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )

            val refreshIntent = Intent(
                context,
                FeedWidgetProvider::class.java,
            ).apply {
                action =
                    "ru.jalnobex.app.ACTION_FEED_REFRESH"
                putExtra(
                    "widget_id",
                    appWidgetId,
                )
                // A distinct data URI and the widget ID as request code give each widget its own
                // refresh PendingIntent, carrying its own "widget_id" extra.
                data = Uri.parse("locatorfeed://refresh/$appWidgetId")
            }
            views.setOnClickPendingIntent(
                R.id.wf_refresh,
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE,
                ),
            )

            WidgetHelper.setUpdatedTime(
                views,
                appWidgetId,
            )

            // The views are pushed first so the header and handlers appear at once, and then
            // notifyAppWidgetViewDataChanged makes the list reload from its factory.
            appWidgetManager.updateAppWidget(
                appWidgetId,
                views,
            )
            appWidgetManager.notifyAppWidgetViewDataChanged(
                appWidgetId,
                R.id.wf_list,
            )

            // The load runs on a plain thread so this method returns without waiting for network
            // or disk.
            Thread(
                FeedLoadTask(
                    context,
                    appWidgetManager,
                    appWidgetId,
                )
            ).start()
        }

        @JvmStatic
        fun scheduleFeedAlarm(context: Context) {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            val triggerAt = System.currentTimeMillis() + 180_000

            val intent = Intent(
                context,
                FeedWidgetProvider::class.java,
            ).apply {
                action =
                    "ru.jalnobex.app.ACTION_FEED_TICK"
            }

            // The action and request code here must match cancelFeedAlarm, so that the cancel call
            // resolves to this same PendingIntent.
            val pi = PendingIntent.getBroadcast(
                context,
                65261,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE,
            )

            try {
                mgr.setInexactRepeating(
                    AlarmManager.RTC,
                    triggerAt,
                    180_000,
                    pi,
                )
            } catch (_: Exception) {
                // If the repeating alarm is refused, a single alarm at the same time is tried; a
                // second failure is swallowed, and no alarm is then set.
                try {
                    mgr.set(
                        AlarmManager.RTC,
                        triggerAt,
                        pi,
                    )
                } catch (_: Exception) {
                }
            }
        }

        @JvmStatic
        fun cancelFeedAlarm(context: Context) {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            try {
                val intent = Intent(
                    context,
                    FeedWidgetProvider::class.java,
                ).apply {
                    action =
                        "ru.jalnobex.app.ACTION_FEED_TICK"
                }

                val pi = PendingIntent.getBroadcast(
                    context,
                    65261,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE,
                )

                mgr.cancel(pi)
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun updateMapWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Missing size options default to 180 dp each way.
            var wWidth = options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            var wHeight = options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
            // round up to whole 60dp cells
            val cellWidth = (wWidth + 59) / 60 * 60
            // Sizes are rounded up to whole 60 dp cells: 130 dp becomes (130 + 59) / 60 * 60 = 180
            // dp.
            val cellHeight = (wHeight + 59) / 60 * 60
            val dpToPx = context.resources.displayMetrics.density
            // dp to px: 180 dp at density 2.75 gives 495 px. These requested sizes are then
            // bounded to at least 160×120 and at most 1600×1200 as the output bitmap size.
            val requestedWidth = (dpToPx * cellWidth).toInt()
            val requestedHeight = (dpToPx * cellHeight).toInt()

            val maxW = 1600
            val maxH = 1200
            val minW = AppPrefs.clamp(requestedWidth, 160, maxW)
            val minH = AppPrefs.clamp(requestedHeight, 120, maxH)

            // All zones defaults to on and soft edges defaults to on. `fillAlpha` is a percentage
            // that is applied as the bitmap paint alpha further down.
            val isAllZones = AppPrefs.prefs.getBoolean("w_all_$appWidgetId", true)
            val fillAlpha = AppPrefs.widgetOpacity(appWidgetId)
            val softEdges = AppPrefs.prefs.getBoolean("w_soft_${appWidgetId}", true)

            // The zoom percentage `sPct` also picks the render zoom level, (sPct - 50) × 5 / 150 +
            // 3 bounded to 3..9. For example, 100 gives 4.67, truncated to 4, and 200 gives 8.
            val sPct = AppPrefs.widgetZoom(appWidgetId)

            // map the scale percentage onto zoom levels 3..9
            val zoomLevel = AppPrefs.clamp(((sPct - 50) * 5.0 / 150.0 + 3).toInt(), 3, 9)

            val raw = AppPrefs.widgetCenter(appWidgetId)
            // Defaults apply when the stored value is blank. Each half of "lon,lat" is parsed on
            // its own, so a bad half keeps only its own default.
            var lon = 37.0
            var lat = 53.0
            if (!raw.isBlank()) {
                // For example, "30.5,abc" gives lon 30.5 with lat left at 53.0, and a value with
                // no comma leaves lat at 53.0.
                val parts = raw.split(",")
                val lonP = parts.getOrNull(0)?.toDoubleOrNull()
                if (lonP != null) lon = lonP
                val latP = parts.getOrNull(1)?.toDoubleOrNull()
                if (latP != null) lat = latP
            }

            // The render target is rounded up to whole hundreds and bounded to at least 200. A
            // 495×330 output renders at 500×400, and 160×120 renders at 200×200.
            var targetW = (minW + 99) / 100 * 100
            var targetH = (minH + 99) / 100 * 100
            targetW = AppPrefs.clamp(targetW, 200, maxW)
            targetH = AppPrefs.clamp(targetH, 200, maxH)

            // Region keys are normalized and sorted, so the same home regions in any stored order
            // give the same `filterLabel` and cache key.
            val homeRegionKeys = AppPrefs.defaultRegions().map { RegionNormalizer.normalize(it) }.sorted()
            val filterLabel = homeRegionKeys.joinToString(",")
            val windowMinutes = AppPrefs.widgetWindow(appWidgetId)
            val sectorsCode = if (AppPrefs.prefs.getBoolean("w_sectors_$appWidgetId", false)) 1 else 0

            // The key holds everything that changes the rendered image: size, zoom, centre to two
            // decimals, a hash of the region filter, time window and sectors flag. For example,
            // "500x400_z4_37.00_53.00_h<hash>_w60_s0". String.format uses the default locale, so
            // the decimal separator can differ between devices.
            val cacheKey = "${targetW}x${targetH}_z${zoomLevel}_${String.format("%.2f", lon)}_${String.format("%.2f", lat)}_h${filterLabel.hashCode()}_w${windowMinutes}_s${sectorsCode}"
            val now = System.currentTimeMillis()
            val cached = synchronized(MapWidgetProvider.widgetUpdater) {
                MapWidgetProvider.renderedMaps[cacheKey]
            }
            // A render is wanted when nothing is cached for this key or the cached pair's
            // timestamp is 90 000 ms (90 s) old or older.
            if (cached == null || now - cached.second >= 90_000) {
                val rendering = synchronized(MapWidgetProvider.widgetUpdater) {
                    MapWidgetProvider.rendersInFlight.contains(cacheKey)
                }
                // rendersInFlight marks keys with a render in flight, so repeated updates skip
                // starting another task for that key.
                if (!rendering) {
                    synchronized(MapWidgetProvider.widgetUpdater) {
                        MapWidgetProvider.rendersInFlight.add(cacheKey)
                    }
                    // The task gets the key so its result can be stored under the same entry that
                    // is read below.
                    Thread(MapRenderTask(targetW, targetH, windowMinutes, zoomLevel, lon, lat, filterLabel, sectorsCode != 0, context, cacheKey)).start()
                }
            }
            // The exact key's bitmap is used even if stale. Failing that, any other rendered map
            // is used (the first in the map's iteration order), so a change of zoom or size shows
            // an older image rather than nothing.
            var srcBmp: Bitmap?
            synchronized(MapWidgetProvider.widgetUpdater) {
                val rendered = MapWidgetProvider.renderedMaps[cacheKey]
                srcBmp = rendered?.first
                if (rendered == null || srcBmp == null) {
                    srcBmp = MapWidgetProvider.renderedMaps.values.firstOrNull()?.first
                }
            }
            // The placeholder fills the target size with the dark background and colours each
            // region that has threat data.
            if (srcBmp == null) {
                // no rendered map yet: draw the region outlines locally
                val scale = 100 / 100f
                srcBmp = android.graphics.Bitmap.createBitmap(targetW, targetH, android.graphics.Bitmap.Config.ARGB_8888)
                android.graphics.Canvas(srcBmp!!).apply {
                    drawColor(android.graphics.Color.parseColor("#1a1c22"))
                    // Region data is reloaded in the background when MapProjection.lastTime is
                    // more than 120 000 ms old; this draw uses whatever placeholder data exists
                    // now.
                    if (System.currentTimeMillis() - MapProjection.lastTime > 120_000) Thread(RegionDataTask(context, 2)).start()
                    val data = synchronized(MapProjection) { MapProjection.placeholder }
                    // A null target set means every region is eligible; otherwise only the home
                    // region keys are. In both cases a region is drawn only when `data` has an
                    // entry for its code.
                    val targetCodes: Set<String>? = if (isAllZones) null else homeRegionKeys.toSet()
                    val items = RegionNormalizer.regions
                        .filter { r ->
                            val code = RegionNormalizer.normalize(r.name)
                            (targetCodes == null || targetCodes.contains(code)) && data.containsKey(code)
                        }
                    if (items.isEmpty()) {
                        drawColor(android.graphics.Color.parseColor("#1a1c22"))
                    } else {
                        // The bounding box spans every polygon point of the selected regions, so
                        // all drawn regions fit together in the frame.
                        val allPolys = ArrayList<List<Pair<Short, Short>>>()
                        for (r in items) allPolys.addAll(r.polygons)
                        val minX = Ref.IntRef()
                        minX.element = Int.MAX_VALUE
                        val minY = Ref.IntRef()
                        minY.element = Int.MAX_VALUE
                        var maxX = Int.MIN_VALUE; var maxY = Int.MIN_VALUE
                        for (poly in allPolys) for (p in poly) {
                            val px = p.first.toInt(); val py = p.second.toInt()
                            if (px < minX.element) minX.element = px; if (px > maxX) maxX = px; if (py < minY.element) minY.element = py; if (py > maxY) maxY = py
                        }
                        // `scale` is 1 here, so padX and padY come out as 0 and the box is
                        // unpadded.
                        val padX = ((1.0f - scale) * 0.25f * (maxX - minX.element + 1)).toInt()
                        val padY = padX
                        val widthPx = maxX - minX.element + 1 + 2 * padX
                        val heightPx = maxY - minY.element + 1 + 2 * padY
                        // One uniform factor fits the box and centres it. For example, a 1000×500
                        // box in 500×400 gives min(0.5, 0.8) = 0.5, an x offset of 0 and a y
                        // offset of (400 - 250) / 2 = 75.
                        val scaleFit = Math.min(targetW.toFloat() / widthPx, targetH.toFloat() / heightPx)
                        val offsetXPx = (targetW - widthPx * scaleFit) / 2f
                        val offsetYPx = (targetH - heightPx * scaleFit) / 2f
                        val path = android.graphics.Path()
                        for (item in items) {
                            val threat = data[RegionNormalizer.normalize(item.name)] ?: continue
                            // Only the RGB part of the threat colour is kept; the alpha comes from
                            // `scale`, which gives 255 here.
                            val rgb = threat.color and 0xFFFFFF
                            val alpha = (255 * scale).toInt()
                            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                                style = android.graphics.Paint.Style.FILL; val c = alpha.coerceIn(0, 255); color = android.graphics.Color.argb(c, android.graphics.Color.red(rgb), android.graphics.Color.green(rgb), android.graphics.Color.blue(rgb)); strokeWidth = 1f; isFilterBitmap = true
                            }
                            // One Path is reused: it is rewound per region, and all of that
                            // region's polygons go into it before a single fill.
                            path.rewind()
                            for (poly in item.polygons) {
                                // Each raw point is converted with the same box minimum, padding,
                                // fit factor and offsets, so all regions share one projection.
                                val start = MapProjection.toScreenPoint(offsetXPx, minX, padX, scaleFit, targetH, offsetYPx, minY, poly[0].first, poly[0].second)
                                path.moveTo(start.first.toFloat(), start.second.toFloat())
                                for (i in 1 until poly.size) {
                                    val point = poly[i]
                                    val np = MapProjection.toScreenPoint(offsetXPx, minX, padX, scaleFit, targetH, offsetYPx, minY, point.first, point.second)
                                    path.lineTo(np.first.toFloat(), np.second.toFloat())
                                }
                                path.close()
                            }
                            drawPath(path, paint)
                        }
                    }
                }
            }

            // The widget zoom is applied again here as a bitmap scale, separately from the zoom
            // level used for rendering.
            val scale = AppPrefs.widgetZoom(appWidgetId) / 100f
            val scaled = android.graphics.Bitmap.createBitmap(minW, minH, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(scaled)
            // The output starts fully transparent, so areas the map does not cover stay
            // see-through.
            canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                // Opacity percent to alpha: 80 gives 0.8 × 255 = 204.
                isFilterBitmap = true; isDither = true; val a = ((fillAlpha / 100f) * 255).toInt(); val c = a.coerceIn(0, 255); alpha = c
            }
            val sw = minW.toFloat()
            val sh = minH.toFloat()
            // The cover fit takes the larger ratio so the bitmap fills the whole output, then
            // multiplies by the zoom. For example, 500×400 into 495×330 gives max(0.99, 0.825) =
            // 0.99, a y shift of (330 - 396) / 2 = -33 and 33 px cropped at the top and bottom.
            val s = scale * Math.max(sw / srcBmp!!.width, sh / srcBmp!!.height)
            val m = android.graphics.Matrix().apply { postScale(s, s); postTranslate((sw - srcBmp!!.width * s) / 2f, (sh - srcBmp!!.height * s) / 2f) }
            canvas.drawBitmap(srcBmp!!, m, paint)

            if (softEdges) {
                // fade the edges out with a radial gradient
                val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    // With DST_OUT, the gradient's alpha erases the map. It is clear up to 60% of
                    // the radius and fully erasing at the radius, 0.62 × the larger side (about
                    // 307 px for 495), and CLAMP keeps the corners beyond that erased.
                    val r = (max(minW, minH) * 0.62f); shader = android.graphics.RadialGradient(sw / 2, sh / 2, r, intArrayOf(0x00000000, 0x00000000, 0xFF000000.toInt()), floatArrayOf(0f, 0.6f, 1f), android.graphics.Shader.TileMode.CLAMP); isDither = true; xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT)
                }
                canvas.drawRect(0f, 0f, sw, sh, p)
            }

            // Soft edges and rounded corners are exclusive. DST_IN keeps the map only where the
            // mask is opaque, with a radius of 7% of the smaller side, for example 0.07 × 330 =
            // 23.1 px.
            if (!softEdges) {
                // clip to rounded corners
                val cornerRadius = (min(minW, minH) * 0.07f)
                val tmp = android.graphics.Bitmap.createBitmap(minW, minH, android.graphics.Bitmap.Config.ARGB_8888)
                android.graphics.Canvas(tmp).apply { drawColor(0, android.graphics.PorterDuff.Mode.CLEAR); drawRoundRect(android.graphics.RectF(0f, 0f, sw, sh), cornerRadius, cornerRadius, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }) }
                canvas.drawBitmap(tmp, 0f, 0f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN) })
                tmp.recycle()
            }

            val views = RemoteViews(context.packageName, R.layout.widget_map).apply {
                setImageViewBitmap(R.id.widget_bg, scaled)
                // A zero fetch time means status text was never fetched, and the age is then
                // treated as infinite.
                val age = if (StatusCache.lastFetchTime != 0L) System.currentTimeMillis() - StatusCache.lastFetchTime else Long.MAX_VALUE
                // A status fetch is started whenever the text was never fetched or is 15 minutes
                // or more old; there is no in-flight check, so each update while stale starts
                // another thread.
                if (!(StatusCache.lastFetchTime != 0L && age < 15 * 60 * 1000)) Thread(StatusFetchTask(0)).start()
                setTextViewText(R.id.widget_city, StatusCache.statusText ?: context.getString(R.string.w_sector_hint))

                // The stored anchor decides whether the city overlay is shown at all.
                var anchor = AppPrefs.prefs.getString("w_geo_${appWidgetId}", "") ?: ""
                val anchorType = AppPrefs.widgetMode(appWidgetId)
                // With all zones on, an empty stored anchor hides the overlay. Otherwise the home
                // city or the first AppPrefs.defaultRegions() entry stands in.
                if (anchor.isBlank() && !isAllZones) {
                    // In "city" mode the first home city in the set's iteration order is used,
                    // then the first default region. Any other mode uses only the default region.
                    if (anchorType == "city") {
                        anchor = (AppPrefs.prefs.getStringSet("home_cities", setOf()) ?: setOf()).firstOrNull()
                            ?: AppPrefs.defaultRegions().firstOrNull() ?: ""
                    } else {
                        anchor = AppPrefs.defaultRegions().firstOrNull() ?: ""
                    }
                }

                if (!anchor.isBlank()) {
                    setViewVisibility(R.id.widget_city_overlay, android.view.View.VISIBLE)
                    // The key combines mode and anchor, so the same name in city and region modes
                    // has separate cached entries.
                    val normalizedKey = anchorType + ":" + anchor
                    val entry = synchronized(MapWidgetProvider.widgetUpdater) {
                        MapWidgetProvider.widgetData[normalizedKey]
                    }
                    val prevZone = entry?.first
                    val prevTime = entry?.second ?: 0L
                    // Known data needs both an entry and a positive timestamp. Level 3 and level 2
                    // share the red emoji but get different backgrounds, and 0 or any other level
                    // shows the calm state.
                    if (entry != null && prevTime > 0L) {
                        val level = prevZone?.level ?: 0
                        // The zone's own region name is preferred; when it is blank, the anchor
                        // with its first letter upper-cased is shown.
                        val name = prevZone?.regionName.orEmpty().ifBlank { anchor.replaceFirstChar { it.uppercase() } }
                        setTextViewText(R.id.widget_city_name, name)
                        setTextViewText(
                            R.id.widget_city_status,
                            when (level) { 3 -> "КРИТИЧНО"; 2 -> "ОПАСНО"; 1 -> "внимание"; else -> "спокойно" },
                        )
                        setTextColor(R.id.widget_city_status, android.graphics.Color.WHITE)
                        setTextViewText(
                            R.id.widget_city_emoji,
                            when (level) { 3 -> "🔴"; 2 -> "🔴"; 1 -> "🟡"; else -> "🟢" },
                        )
                        setInt(
                            R.id.widget_city_overlay,
                            "setBackgroundColor",
                            when (level) {
                                3 -> android.graphics.Color.parseColor("#E0c22b2b")
                                2 -> android.graphics.Color.parseColor("#E0c56a1a")
                                1 -> android.graphics.Color.parseColor("#E0a8860e")
                                else -> android.graphics.Color.parseColor("#E02e7d32")
                            },
                        )
                        // The timestamp is formatted as HH:mm in the Russian locale; `prevTime` is
                        // already positive here, so the label is never empty in this branch.
                        setTextViewText(
                            R.id.widget_city_updated,
                            if (prevTime > 0) "обновл. ${SimpleDateFormat(
                                "HH:mm",
                                java.util.Locale("ru"),
                            ).format(Date(prevTime))}" else "",
                        )
                    } else {
                        // Without data the overlay shows the capitalized anchor with a pin, an
                        // ellipsis and grey text on a dark background until a refresh fills the
                        // entry.
                        val label = anchor.replaceFirstChar { it.uppercase() }
                        setTextViewText(R.id.widget_city_name, label)
                        setTextViewText(R.id.widget_city_emoji, "📍")
                        setTextViewText(R.id.widget_city_status, "…")
                        setTextColor(R.id.widget_city_status, android.graphics.Color.LTGRAY)
                        setInt(R.id.widget_city_overlay, "setBackgroundColor", android.graphics.Color.parseColor("#CC1a1c22"))
                        setTextViewText(R.id.widget_city_updated, "")
                    }
                    // Anchor data is refreshed when missing or 175 000 ms or more old. The check
                    // and the add are separate locked blocks.
                    if (entry == null || now - prevTime >= 175_000) {
                        val pending = synchronized(MapWidgetProvider.widgetUpdater) {
                            MapWidgetProvider.refreshesInFlight.contains(normalizedKey)
                        }
                        // refreshesInFlight marks keys with a refresh in flight, so the same key is
                        // not requested again meanwhile.
                        if (!pending) {
                            synchronized(MapWidgetProvider.widgetUpdater) {
                                MapWidgetProvider.refreshesInFlight.add(normalizedKey)
                            }
                            Thread(WidgetRefreshTask(anchorType == "city", anchor, context, normalizedKey)).start()
                        }
                    }
                    // The request code differs from the background's (the plain widget ID), so the
                    // overlay and background PendingIntents of one widget stay separate objects
                    // despite equal intents apart from extras.
                    val anchorPi = PendingIntent.getActivity(context, appWidgetId * 31 + 7, Intent(context, MainActivity::class.java).apply { putExtra("focus_geo", anchor); flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    setOnClickPendingIntent(R.id.widget_city_overlay, anchorPi)
                } else {
                    setViewVisibility(R.id.widget_city_overlay, android.view.View.GONE)
                }

                // The background tap opens the app with the same anchor, which may be blank when
                // the overlay is hidden.
                setOnClickPendingIntent(R.id.widget_bg, PendingIntent.getActivity(context, appWidgetId, Intent(context, MainActivity::class.java).apply { putExtra("focus_geo", anchor); flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

                // Zoom in and zoom out differ only by action, and their request codes, widget ID ×
                // 43 + 1 and + 2, keep each widget's pair distinct.
                val zoomInPi = PendingIntent.getBroadcast(context, (appWidgetId * 43) + 1, Intent(context, MapWidgetProvider::class.java).apply { action = "ru.jalnobex.app.ACTION_WIDGET_ZOOM_IN"; putExtra("widget_id", appWidgetId) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val zoomOutPi = PendingIntent.getBroadcast(context, (appWidgetId * 43) + 2, Intent(context, MapWidgetProvider::class.java).apply { action = "ru.jalnobex.app.ACTION_WIDGET_ZOOM_OUT"; putExtra("widget_id", appWidgetId) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setOnClickPendingIntent(R.id.btn_zoom_in, zoomInPi)
                setOnClickPendingIntent(R.id.btn_zoom_out, zoomOutPi)

            }

            // All the views are built first and pushed in one call at the end.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        @JvmStatic
        fun scheduleMapAlarm(context: Context) {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val triggerAt = System.currentTimeMillis() + 180_000
            val intent = Intent(context, MapWidgetProvider::class.java).apply { action = "ru.jalnobex.app.ACTION_WIDGET_TICK" }
            val pi = PendingIntent.getBroadcast(
                context, 41422, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Before Android 12 (S), exact alarms need no permission check, so they are taken as
            // allowed.
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                mgr.canScheduleExactAlarms()
            else true
            try {
                if (canExact) {
                    // An exact alarm fires once; unlike the inexact branch, it does not repeat on
                    // its own.
                    mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                } else {
                    mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, 180_000, pi)
                }
            } catch (_: SecurityException) {
                try {
                    mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, 180_000, pi)
                } catch (_: Exception) {
                    try { mgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pi) } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                try { mgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pi) } catch (_: Exception) {}
            }
        }

        @JvmStatic
        fun cancelMapAlarm(context: Context) {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            try {
                val intent = Intent(context, MapWidgetProvider::class.java).apply { action = "ru.jalnobex.app.ACTION_WIDGET_TICK" }
                val pi = PendingIntent.getBroadcast(
                    context, 41422, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                mgr.cancel(pi)
            } catch (_: Exception) {}
        }

        /**
         * Deletes the emoji spans touching a collapsed cursor, widened by the
         * requested amounts (in code points when [countSurrogatePairs] is set).
         */
        @JvmStatic
        fun deleteSpanAtCursor(
            inputConnection: InputConnection,
            editable: Editable?,
            deleteBefore: Int,
            deleteAfter: Int,
            countSurrogatePairs: Boolean
        ): Boolean {
            // Negative lengths or a missing editable mean nothing is handled.
            if (editable == null || deleteBefore < 0 || deleteAfter < 0) {
                return false
            }
            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor qualifies: no selection, no cursor at all, or a ranged
            // selection returns false.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }
            var textStart: Int
            var textEnd: Int
            if (countSurrogatePairs) {
                // walk back over code points; -1 when a surrogate pair is broken
                textStart = -1
                // For example, in "a😀" (chars a, high surrogate, low surrogate) with the cursor at
                // 3 and deleteBefore 1, index 2 is a low surrogate and sets waiting. Index 1 is
                // the matching high surrogate and counts one code point, so textStart = 1.
                var remaining = max(deleteBefore, 0)
                var length = editable.length
                if (selectionStart >= 0 && length >= selectionStart && remaining >= 0) {
                    var index = selectionStart
                    // Walking backward, a low surrogate must be followed by its high surrogate; a
                    // lone high surrogate or an unpaired low surrogate leaves textStart at -1.
                    var waitingHighSurrogate = false
                    while (true) {
                        if (remaining == 0) {
                            textStart = index
                            break
                        }
                        index--
                        if (index < 0) {
                            // Reaching the start mid-pair counts as broken; otherwise the range is
                            // cut short at 0.
                            if (!waitingHighSurrogate) {
                                textStart = 0
                            }
                            break
                        }
                        val c = editable[index]
                        if (waitingHighSurrogate) {
                            if (!Character.isHighSurrogate(c)) {
                                break
                            }
                            remaining--
                            waitingHighSurrogate = false
                        } else if (!Character.isSurrogate(c)) {
                            remaining--
                        } else if (Character.isHighSurrogate(c)) {
                            break
                        } else {
                            waitingHighSurrogate = true
                        }
                    }
                }
                // walk forward over code points; -1 when a surrogate pair is broken
                textEnd = -1
                remaining = max(deleteAfter, 0)
                length = editable.length
                // The forward walk mirrors the backward one: a high surrogate must be followed by
                // a low surrogate, and a lone low surrogate or an unfinished pair leaves textEnd
                // at -1.
                if (selectionEnd >= 0 && length >= selectionEnd && remaining >= 0) {
                    var index = selectionEnd
                    var waitingLowSurrogate = false
                    while (true) {
                        if (remaining == 0) {
                            textEnd = index
                            break
                        }
                        // Running off the end cuts the range short at the text length unless a
                        // pair was left open.
                        if (index >= length) {
                            if (!waitingLowSurrogate) {
                                textEnd = length
                            }
                            break
                        }
                        val c = editable[index]
                        if (waitingLowSurrogate) {
                            if (!Character.isLowSurrogate(c)) {
                                break
                            }
                            remaining--
                            index++
                            waitingLowSurrogate = false
                        } else if (!Character.isSurrogate(c)) {
                            remaining--
                            index++
                        } else if (Character.isLowSurrogate(c)) {
                            break
                        } else {
                            index++
                            waitingLowSurrogate = true
                        }
                    }
                }
                // A broken pair on either side aborts without deleting.
                if (textStart == -1 || textEnd == -1) {
                    return false
                }
            } else {
                // In char units the range is simply bounded to the text. For example, a cursor at
                // 5 with 1 before and 0 after gives 4..5.
                textStart = Math.max(
                    selectionStart - deleteBefore,
                    0,
                )
                textEnd = Math.min(
                    selectionEnd + deleteAfter,
                    editable.length,
                )
            }
            // Only EmojiSpans overlapping the widened range count; with none, false is returned
            // and nothing is deleted.
            val spans = editable.getSpans(
                textStart,
                textEnd,
                EmojiSpan::class.java,
            )
            if (spans == null || spans.isEmpty()) {
                return false
            }
            // The range grows to cover every matching span whole, so an emoji is never cut in
            // half. For example, 4..5 with a span at 3..5 becomes 3..5.
            for (span in spans) {
                val spanStart = editable.getSpanStart(
                    span,
                )
                val spanEnd = editable.getSpanEnd(
                    span,
                )
                textStart = Math.min(
                    spanStart,
                    textStart,
                )
                textEnd = Math.max(
                    spanEnd,
                    textEnd,
                )
            }
            // Span bounds are clamped back into the text before deleting.
            textStart = Math.max(
                textStart,
                0,
            )
            textEnd = Math.min(
                textEnd,
                editable.length,
            )
            // The deletion is wrapped in a batch edit so that it is reported as a single change.
            inputConnection.beginBatchEdit()
            editable.delete(
                textStart,
                textEnd,
            )
            inputConnection.endBatchEdit()
            // True tells the caller that the deletion was handled here.
            return true
        }
    }
}
