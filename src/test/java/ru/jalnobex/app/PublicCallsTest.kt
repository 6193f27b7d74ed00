/*
 * Calls WidgetHelper's static and instance helpers and several library classes directly, one test
 * per area. The areas are public suffix lookup, protocol and byte encoding, emoji deletion,
 * signature checks, a binder request, install logging, database helpers, query pooling,
 * migrations, enum sets and runnables chosen by a kind number. The file-level Suppress lets the
 * test reach members that are not visible from this package. Database tests share the openHelper
 * builder, which creates table t(x) at version 1. The last test also checks, against a recording
 * scheduler, the order of calls made when a periodic work item is updated.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.jalnobex.app

import R.DatabaseBuilder
import R.InvalidationCallbackList
import R.RoomSQLiteQuery
import R.SharedSQLiteStatement
import S.Migration
import V.SupportSQLiteProgramBinder
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.os.Binder
import android.os.Parcel
import android.text.Selection
import android.util.Log
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.room.IMultiInstanceInvalidationCallback
import androidx.room.MultiInstanceInvalidationService
import androidx.work.A_2
import androidx.work.Configuration
import androidx.work.z_2
import androidx.work.impl.WorkDatabase
import app.collections.EnumArraySet
import app.threat.DeferredActionRunnable
import app.threat.MainAdRunnable
import app.threat.TaskRunnable
import app.widget.util.KnownSignatures
import app.widget.util.WidgetHelper
import appset.AppSetCallback
import appset.AppSetClient
import com.yandex.mobile.ads.impl.e20
import com.yandex.mobile.ads.impl.oh
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.impl.A0_2
import io.appmetrica.analytics.impl.Ag
import io.appmetrica.analytics.impl.Kg
import io.appmetrica.analytics.impl.pc
import io.appmetrica.analytics.impl.zg
import java.io.IOException
import kotlin.jvm.internal.Ref
import o0.i_2
import okhttp3.Protocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sqlite.Database
import sqlite.OpenHelperCallback
import sqlite.OpenHelperConfig
import taskresult.CompletionSource
import text.MarkedSpannable
import workimpl.Scheduler
import workimpl.WorkManagerCore
import workmodel.WorkOperation
import worktask.EnqueueNewWork

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every database here goes through WidgetHelper(0).createConfig with a version 1 callback that
     * creates the single table t(x). Later inserts into t therefore start at row id 1.
     */
    private fun openHelper(name: String?) = WidgetHelper(0).createConfig(
        OpenHelperConfig(app, name, object : OpenHelperCallback(1) {
            override fun onCreate(db: Database) = db.execSQL("CREATE TABLE t(x)")
            override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {}
        }),
    )

    @Test
    fun publicSuffixLookup() {
        // The rules are newline-separated and sorted. A lookup joins the labels from index "from"
        // onward and returns the matching rule, or null when no rule matches.
        val rules = "co.uk\ncom\nuk\n".toByteArray()
        fun find(vararg labels: String, from: Int = 0) =
            WidgetHelper.binarySearch(rules, labels.map { it.toByteArray() }.toTypedArray(), from)
        assertEquals("com", find("com"))
        assertEquals("co.uk", find("www", "co", "uk", from = 1))
        assertNull(find("org"))
    }

    @Test
    fun protocolEncoding() {
        val protocols = listOf(Protocol.HTTP_1_0, Protocol.HTTP_2, Protocol.HTTP_1_1)
        // HTTP_1_0 is dropped, and the other names keep the order of the input list.
        assertEquals(listOf("h2", "http/1.1"), WidgetHelper.protocolNames(protocols))
        // Each name is written after a single length byte, 2 for "h2" and 8 for "http/1.1", which
        // is the ALPN wire form.
        assertArrayEquals(byteArrayOf(2) + "h2".toByteArray() + byteArrayOf(8) + "http/1.1".toByteArray(), WidgetHelper.encodeProtocols(protocols))
    }

    @Test
    fun byteStrings() {
        // "1f" gives 31, and "ff" gives 255, which is -1 as a signed byte.
        assertEquals(listOf<Byte>(31, -1), WidgetHelper.decodeHex("1fff").toByteArray().toList())
        for (bad in listOf("abc", "zz")) {
            // An odd-length string and non-hex characters both fail with IllegalArgumentException.
            assertTrue(runCatching { WidgetHelper.decodeHex(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
        val text = WidgetHelper.encodeUtf8("hé")
        // "h" takes one UTF-8 byte and "é" takes two, so the size is 3.
        assertEquals(3, text.size)
        assertEquals("hé", text.utf8())
        val source = byteArrayOf(1, 2)
        val copy = WidgetHelper.byteStringOf(source)
        // Changing the source after the call does not reach the byte string, so byteStringOf keeps
        // its own copy.
        source[0] = 9
        assertEquals(listOf<Byte>(1, 2), copy.toByteArray().toList())
    }

    @Test
    fun emojiDeleteAtCursor() {
        val connection = BaseInputConnection(View(app), true)
        // The rasterizer has no accessible constructor, so its only declared one is opened by
        // reflection.
        val span = TypefaceEmojiSpan(TypefaceEmojiRasterizer::class.java.declaredConstructors.single().run {
            isAccessible = true
            newInstance(null, 0) as TypefaceEmojiRasterizer
        })
        // The text is "a", a two-unit emoji and "b", four units in all, with the emoji span
        // covering positions 1 to 3.
        fun typed(selStart: Int, selEnd: Int) = MarkedSpannable("a\uD83D\uDE00b").apply {
            setSpan(span, 1, 3, 0)
            Selection.setSelection(this, selStart, selEnd)
        }
        assertTrue(WidgetHelper(0).isSpannedText(typed(0, 0)))
        // A plain String is not spanned text, unlike the spannable built above.
        assertFalse(WidgetHelper(0).isSpannedText("a"))
        // one code point before the cursor takes the whole two-unit emoji span
        val edited = typed(3, 3)
        assertTrue(WidgetHelper.deleteSpanAtCursor(connection, edited, 1, 0, true))
        assertEquals("ab", edited.toString())
        // one unit after the cursor reaches into the span, which is still removed whole
        val units = typed(1, 1)
        assertTrue(WidgetHelper.deleteSpanAtCursor(connection, units, 0, 1, false))
        assertEquals("ab", units.toString())
        // A selection that is not empty, and a cursor placed inside the span, are both refused,
        // and all four units stay in place.
        for (refused in listOf(typed(1, 3), typed(2, 2))) {
            assertFalse(WidgetHelper.deleteSpanAtCursor(connection, refused, 1, 0, true))
            assertEquals(4, refused.length)
        }
    }

    @Test
    fun signatureChecks() {
        val pm = app.packageManager
        // Each certificate index becomes a Signature registered on the shadow package manager, and
        // the installed PackageInfo is returned so its checks can run directly.
        fun install(name: String, vararg certs: Int) = PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
            signatures = certs.map { Signature(KnownSignatures.certificates[it].bytes) }.toTypedArray()
            shadowOf(pm).installPackage(this)
        }
        install("org.example.one", 1)
        // The signatures are read back through getSignatures rather than taken from the installed
        // object.
        val one = PackageInfo().apply { packageName = "org.example.one"; signatures = WidgetHelper(0).getSignatures(pm, packageName) }
        assertTrue(WidgetHelper.isGoogleSigned(one))
        // The match returned is the same array element, not an equal copy.
        assertSame(KnownSignatures.certificates[1], WidgetHelper.findMatchingSignature(one, *KnownSignatures.certificates))
        // An ordinary package carrying certificate 0 twice is not accepted.
        assertFalse(WidgetHelper.isGoogleSigned(install("org.example.two", 0, 0)))
        // the store app without the system flag matches only the first certificate
        assertFalse(WidgetHelper.isGoogleSigned(install("com.android.vending", 1)))
        assertTrue(WidgetHelper.isGoogleSigned(install("com.android.vending", 0)))
    }

    @Test
    fun appSetIdRequest() {
        val completion = CompletionSource()
        val service = object : Binder() {
            // The binder checks that the request uses transaction code 1, the expected interface
            // token, three integers and a callback binder.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                assertEquals(1, code)
                data.enforceInterface("com.google.android.gms.appset.internal.IAppSetService")
                assertEquals(listOf(1, -0x10000 or 20293, 0), List(3) { data.readInt() })
                val callback = data.readStrongBinder() as AppSetCallback
                val result = Parcel.obtain()
                result.writeInterfaceToken(AppSetCallback.DESCRIPTOR)
                result.writeString("set-id")
                // The result goes back through the callback inside the same call, so the
                // completion is already set when requestAppSetId returns.
                callback.transact(FIRST_CALL_TRANSACTION, result, null, 0)
                result.recycle()
                // Writing no exception into the reply makes the caller read the transaction as
                // successful.
                reply!!.writeNoException()
                return true
            }
        }
        WidgetHelper(0).requestAppSetId(AppSetClient(service), completion)
        assertEquals("set-id", completion.result)
    }

    @Test
    fun installResultLogging() {
        ShadowLog.clear()
        val error = IOException("disk")
        WidgetHelper(0).apply { onResultCode(1, null); onResultCode(7, error); onResultCode(9, null); logDiagnostic() }
        WidgetHelper(14).apply { onResultCode(2, null); logDiagnostic() }
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // The list fixes both the number and the order of the entries under the "ProfileInstaller"
        // tag, so any extra log line from these six calls fails the test.
        assertEquals(
            listOf(Log.DEBUG to "RESULT_INSTALL_SUCCESS", Log.ERROR to "RESULT_IO_EXCEPTION", Log.DEBUG to "", Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
            logs.map { it.type to it.msg },
        )
        // The error entry carries the very exception object that was passed in.
        assertSame(error, logs[1].throwable)
        // The tests run on the JVM, not on Dalvik.
        assertFalse(WidgetHelper.isDalvik())
    }

    @Test
    fun openHelperFactory() {
        val helper = openHelper("factory.db")
        // This is the first row in a new table t, so the insert returns row id 1.
        assertEquals(1L, helper.writableDatabase.compileStatement("INSERT INTO t VALUES (1)").executeInsert())
        helper.close()
        assertFalse(WidgetHelper(0).canSkip(null))
    }

    @Test
    fun pooledQueries() {
        // Queries with capacities 2, 5 and 8 are released into the pool. Acquiring 3 arguments
        // returns the smallest pooled one large enough, which is 5.
        val pooled = listOf(2, 5, 8).associateWith { RoomSQLiteQuery(it).apply { release() } }
        val query = RoomSQLiteQuery.acquire(3, "SELECT ?")
        assertSame(pooled[5], query)
        assertEquals("SELECT ?", query.sql)
        // A fourth value is bound, but bindTo passes only the acquired count of 3. Index 4's
        // double never reaches the binder.
        query.bindLong(1, 7); query.bindString(2, "s"); query.bindNull(3); query.bindDouble(4, 1.5)
        val bound = mutableListOf<String>()
        query.bindTo(object : SupportSQLiteProgramBinder {
            override fun bindNull(index: Int) { bound += "$index=null" }
            override fun bindLong(index: Int, value: Long) { bound += "$index=$value" }
            override fun bindDouble(index: Int, value: Double) { bound += "$index=$value" }
            override fun bindString(index: Int, value: String) { bound += "$index=$value" }
            override fun bindBlob(index: Int, value: ByteArray) { bound += "$index=blob" }
            override fun close() {}
        })
        assertEquals(listOf("1=7", "2=s", "3=null"), bound)
        // 16 pooled entries trim the 6 largest capacities
        val big = (100..113).associateWith { RoomSQLiteQuery(it).apply { release() } }
        assertSame(big[107], RoomSQLiteQuery.acquire(107, null))
        assertNotSame(big[108], RoomSQLiteQuery.acquire(108, null))
    }

    @Test
    fun sharedStatement() {
        // The members shown are stubs: three entries whose element text is "e" plus the index and
        // column. They feed toArray below.
        val statement = object : SharedSQLiteStatement(WorkDatabase(openHelper(null), true)) {
            override val sqlText = "INSERT INTO t VALUES (2)"
            override fun clearEntries() {}
            override fun elementAt(index: Int, column: Int): Any? = "e$index.$column"
            override fun backingMap(): Map<*, *> = emptyMap<Any, Any>()
            override fun entryCount() = 3
            override fun keyIndex(key: Any?) = -1
            override fun valueIndex(value: Any?) = -1
            override fun putEntry(key: Any?, value: Any?) {}
            override fun removeEntryAt(index: Int) {}
            override fun setValueAt(index: Int, value: Any?): Any? = null
        }
        val shared = statement.acquire()
        // While the shared statement is out, a second acquire returns a new statement, and
        // releasing that one does not make it the shared statement.
        val other = statement.acquire()
        assertNotSame(shared, other)
        statement.release(other)
        assertNotSame(shared, statement.acquire())
        statement.release(shared)
        // Only after the shared statement has been released does acquire hand back the same
        // instance.
        assertSame(shared, statement.acquire())
        assertEquals(1L, shared.executeInsert())

        @Suppress("UNCHECKED_CAST")
        val grown = statement.toArray(arrayOfNulls<String>(1) as Array<Any?>, 1)
        assertEquals(listOf("e0.1", "e1.1", "e2.1"), grown.toList())
        assertEquals(String::class.java, grown.javaClass.componentType)
        // An array of 5 is filled in place with column 0. The slot after the last entry is set to
        // null, and index 4 keeps "x".
        assertEquals(listOf("e0.0", "e1.0", "e2.0", null, "x"), statement.toArray(Array(5) { "x" }, 0).toList())

        assertTrue(SharedSQLiteStatement.setsEqual(setOf(1, 2), hashSetOf(2, 1)))
        assertFalse(SharedSQLiteStatement.setsEqual(setOf(1, 2), setOf(1)))
        // A set and a list with the same element are not equal, so the check compares the set type
        // as well as the contents.
        assertFalse(SharedSQLiteStatement.setsEqual(setOf(1), listOf(1)))
    }

    @Test
    fun migrationsRecordBothEnds() {
        fun migration(from: Int, to: Int) = object : Migration(from, to) { override fun migrate(db: Database) {} }
        val builder = DatabaseBuilder(app, "m.db")
        // Before any migration is added, the version set is null rather than empty.
        assertNull(builder.migrationStartAndEndVersions)
        builder.addMigrations(migration(1, 2), migration(2, 3))
        // The migrations 1→2 and 2→3 record both ends, and the shared version 2 appears once.
        assertEquals(setOf(1, 2, 3), builder.migrationStartAndEndVersions)
    }

    @Test
    fun deadCallbackRemovesCookie() {
        val service = MultiInstanceInvalidationService()
        service.clientNames[7] = "client"
        service.clientNames[8] = "other"
        val callback = object : IMultiInstanceInvalidationCallback {
            override fun asBinder() = Binder()
            override fun onInvalidation(tables: Array<String>) {}
        }
        // Only the name under the dead callback's cookie 7 is removed; cookie 8 stays.
        InvalidationCallbackList(service).onCallbackDied(callback, 7)
        assertEquals(mapOf(8 to "other"), service.clientNames)
    }

    private enum class Level { LOW, MID, HIGH }

    @Test
    fun enumListByOrdinal() {
        // Membership is decided by position: an element is found only when the slot at its ordinal
        // holds it.
        val reordered = EnumArraySet(arrayOf(Level.HIGH, Level.MID, Level.LOW))
        assertTrue(reordered.contains(Level.MID))
        // LOW has ordinal 0, but slot 0 holds HIGH, so LOW is not found. HIGH, with ordinal 2,
        // fails the same way on the lastIndexOf check.
        assertFalse(reordered.contains(Level.LOW))
        assertEquals(1, reordered.indexOf(Level.MID))
        assertEquals(-1, reordered.lastIndexOf(Level.HIGH))
        assertEquals(2, EnumArraySet(Level.values()).indexOf(Level.HIGH))
    }

    @Test
    fun libraryCallbacksHandArgumentsOn() {
        AppMetrica.reports.clear()
        val crash = IllegalStateException("boom")
        // The kind number selects what each runnable does. Kind 7 reports a crash under the key,
        // and kind 6 reports an event with a single attribute.
        DeferredActionRunnable(Kg("key"), 7, crash).run()
        TaskRunnable(A0_2(), "event", "k", "v", 6).run()
        assertEquals(listOf("crash:key" to crash, "event" to mapOf("k" to "v")), AppMetrica.reports.toList())

        val service = Ag()
        val config = Kg("key")
        // Kind 10 hands the configuration to the service, which keeps the same instance.
        DeferredActionRunnable(service, 10, config).run()
        assertSame(config, service.config)

        // this constructor takes the URL before the loader
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val ref = Ref.ObjectRef<Bitmap>()
        // With kind 2 the runnable loads the URL "u" and stores the bitmap that comes back in the
        // reference.
        TaskRunnable(ref, e20(mapOf("u" to bitmap)), "u", ImageView(app), 2).run()
        assertSame(bitmap, ref.element)

        val container = FrameLayout(app)
        // Kind 1 with false hides the container. Kinds 2 and 3 set their target's visible and
        // enabled flags from the boolean.
        MainAdRunnable(container, false, 1).run()
        assertEquals(View.GONE, container.visibility)
        val state = oh.a_2()
        MainAdRunnable(state, true, 2).run()
        assertTrue(state.visible)
        val switch = pc()
        MainAdRunnable(switch, false, 3).run()
        assertFalse(switch.enabled)

        // kind 5 enqueues the first request under the name, then updates it in place
        val scheduled = mutableListOf<String>()
        // The scheduler records every schedule and cancel call, so the order in which the update
        // makes them can be checked.
        val scheduler = object : Scheduler {
            override fun schedule(vararg workSpecs: i_2) { workSpecs.forEach { scheduled += "schedule ${it.id}" } }
            override fun cancel(workSpecId: String) { scheduled += "cancel $workSpecId" }
        }
        val core = WorkManagerCore(WorkDatabase(openHelper(null), true), g0.f_2(), Configuration(), listOf(scheduler))
        fun update(interval: Long) = WorkOperation().also { op ->
            val request = A_2(i_2("w1", "Check", interval), setOf("tag"))
            TaskRunnable(core, op, EnqueueNewWork(core, "threat_check_periodic", request), request, 5).run()
        }
        assertNull(update(900_000).state)
        // The second call updates the stored interval to 1,800,000 ms, cancels "w1" and schedules
        // it again.
        assertSame(z_2.u1, update(1_800_000).state)
        assertEquals(1_800_000L, core.workDatabase.t().getWorkSpec("w1")!!.intervalDuration)
        assertEquals(listOf("schedule w1", "cancel w1", "schedule w1"), scheduled)
    }
}
