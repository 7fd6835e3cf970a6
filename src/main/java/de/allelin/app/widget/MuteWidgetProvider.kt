/*
 * Drives a home-screen widget that toggles the paired server's master mute and steps its volume by
 * five points, and caches the last known state in shared preferences. Taps arrive as broadcasts in
 * onReceive, which claims the shared busy flag and hands the work to a new thread. That thread
 * connects a WebSocket client, authenticates with the stored token, reads the master volume,
 * writes the change, saves the result and returns a message that is shown as a toast on the main
 * looper. render builds the views only from the cached prefs, and syncFromApp lets the app write
 * its own readings into those same prefs.
 */
package de.allelin.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast

import com.google.gson.Gson

import de.allelin.app.R
import de.allelin.app.diag.DiagLogger
import de.allelin.app.net.PairingManager
import de.allelin.app.net.PhoneControlApi
import de.allelin.app.net.WsClient
import de.allelin.app.net.WsException

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

/**
 * 1×1 widget with master mute toggle + volume ± buttons.
 *
 * - ACTION_ADJUST_VOLUME broadcast handles tap on -/+ buttons (extra: delta in %-points)
 * - Stale-detection: widget dims if >15 min since last sync (via the app or a widget op)
 * - Pending state: reduced alpha during WS op, no concurrent clicks
 */
class MuteWidgetProvider : AppWidgetProvider() {

    /**
     * The ids passed in are ignored, because render updates every instance of this provider at
     * once from the cached prefs.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call keeps the standard widget broadcasts, such as update, dispatched to
        // onUpdate; the custom actions are matched afterwards.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_TOGGLE -> handleToggle(context)
            ACTION_ADJUST_VOLUME -> {
                // A missing extra reads as 0 and is dropped, so only intents that carry a delta,
                // like the -5 and +5 ones built in render, start a volume op.
                val delta = intent.getIntExtra(EXTRA_DELTA, 0)
                if (delta != 0) handleAdjustVolume(context, delta)
            }
        }
    }

    private fun handleToggle(context: Context) {
        // busy lives in the companion, so only one op runs at a time across both actions and all
        // instances; a tap while it is set just shows the busy toast.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(context.applicationContext, R.string.widget_busy, Toast.LENGTH_SHORT).show()
            return
        }
        // The worker thread uses the application context, which outlives this broadcast call.
        val ctx = context.applicationContext
        Thread {
            try {
                val msg = runToggle(ctx)
                // Toasts need a Looper; the worker thread has none
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on every outcome, including early returns and exceptions, so the flag is
                // freed and the pending alpha is removed; because render re-reads prefs, a failed
                // op shows the previous state again.
                busy.set(false)
                render(ctx)
            }
        }.start()
    }

    private fun handleAdjustVolume(context: Context, delta: Int) {
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(context.applicationContext, R.string.widget_busy, Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = context.applicationContext
        Thread {
            try {
                val msg = runAdjustVolume(ctx, delta)
                // Toasts need a Looper; the worker thread has none
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                }
            } finally {
                busy.set(false)
                render(ctx)
            }
        }.start()
    }

    /** Toggle-op. Returns localized message. Toggles mute, persists state. */
    private fun runToggle(context: Context): String {
        // Dims all three buttons before any network work; the render in the caller's finally block
        // restores them.
        render(context, pending = true) // visual: alpha 0.35
        val pm = PairingManager(context)
        val server = pm.getLastServer()
        // The token is looked up by the last server's key; if either is missing the op ends before
        // a client exists, so there is nothing to destroy.
        val token = server?.let { pm.getToken(it.key) }
        if (server == null || token == null) {
            return context.getString(R.string.widget_error_not_paired)
        }
        val gson = Gson()
        val client = WsClient(gson)
        return try {
            client.connect(server.wsUrl(), false)
            // Polls the connected flag every 50 ms for up to 6 s; a client that is still
            // unconnected yields the unreachable message, and the finally block still destroys it.
            val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
            while (!client.connected && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
            if (!client.connected) {
                return context.getString(R.string.widget_error_unreachable)
            }
            // The API calls run in order and block this worker thread: auth first, then the read,
            // then a write of the inverse of the current mute state, which becomes newMuted.
            val newMuted = runBlocking {
                val api = PhoneControlApi(client, gson)
                api.auth(token)
                val current = api.getMasterVolume()
                val desired = !current.muted
                api.setMuted(desired)
                desired
            }
            // Prefs are written only after every call has returned; the render here shows the new
            // icon before the toast is posted.
            saveMuted(context, newMuted)
            saveLastSync(context)
            render(context)
            DiagLogger.log("D", "MuteWidget", "toggle OK: muted=$newMuted")
            context.getString(if (newMuted) R.string.widget_toast_muted else R.string.widget_toast_unmuted)
        } catch (e: Exception) {
            DiagLogger.log("E", "MuteWidget", "toggle failed: ${e.javaClass.simpleName}: ${e.message}")
            // Any exception from connect, auth or the API calls lands here, and the cached state
            // stays as it was.
            errorMessage(context, e)
        } finally {
            client.destroy()
        }
    }

    /** Volume adjust op. Delta in percentage points (e.g., -5, +5). */
    private fun runAdjustVolume(context: Context, delta: Int): String {
        // Same dim, pairing check and connect wait as runToggle, with the same early returns.
        render(context, pending = true)
        val pm = PairingManager(context)
        val server = pm.getLastServer()
        val token = server?.let { pm.getToken(it.key) }
        if (server == null || token == null) {
            return context.getString(R.string.widget_error_not_paired)
        }
        val gson = Gson()
        val client = WsClient(gson)
        return try {
            client.connect(server.wsUrl(), false)
            val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
            while (!client.connected && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
            if (!client.connected) {
                return context.getString(R.string.widget_error_unreachable)
            }
            val newVol = runBlocking {
                val api = PhoneControlApi(client, gson)
                api.auth(token)
                val current = api.getMasterVolume()
                // if currently muted, unmute first then adjust volume
                if (current.muted) api.setMuted(false)
                // Rounds to whole percent: 0.53 reads as 52.99998 in float, and truncating it would
                // step to 57. For example, 0.427 becomes 43, plus 5 gives 48.
                val currentPct = Math.round(current.value * 100)
                // Clamped to 0..100, so at 98% a +5 tap sends 100 and at 0% a -5 tap sends 0
                // again.
                val newPct = (currentPct + delta).coerceIn(0, 100)
                // Converts back to the 0..1 fraction the API takes, e.g. 48 becomes 0.48.
                val newFrac = newPct / 100f
                api.setMasterVolume(newFrac)
            }
            // the adjust op always leaves the master unmuted
            saveMuted(context, false)
            // newVol is the value that setMasterVolume returned, not the requested newFrac.
            saveVolume(context, newVol)
            saveLastSync(context)
            render(context)
            DiagLogger.log("D", "MuteWidget", "adjustVolume OK: %.0f%%".format(newVol * 100))
            // The toast shows the returned volume as a whole percent, e.g. 0.48 as 48.
            String.format(context.getString(R.string.widget_toast_volume), Math.round(newVol * 100))
        } catch (e: Exception) {
            DiagLogger.log("E", "MuteWidget", "adjustVolume failed: ${e.javaClass.simpleName}: ${e.message}")
            errorMessage(context, e)
        } finally {
            client.destroy()
        }
    }

    /**
     * Order matters: a WsException with a code counts as a rejection, one without a code as
     * unreachable, as do the listed network and timeout errors; anything else gets the generic
     * text.
     */
    private fun errorMessage(context: Context, e: Exception): String = when {
        e is WsException && e.code != null -> context.getString(R.string.widget_error_rejected)
        e is WsException -> context.getString(R.string.widget_error_unreachable)
        e is SocketTimeoutException -> context.getString(R.string.widget_error_unreachable)
        e is ConnectException -> context.getString(R.string.widget_error_unreachable)
        e is UnknownHostException -> context.getString(R.string.widget_error_unreachable)
        e is TimeoutException -> context.getString(R.string.widget_error_unreachable)
        else -> context.getString(R.string.widget_error_generic)
    }

    companion object {
        const val ACTION_TOGGLE = "de.allelin.app.WIDGET_TOGGLE_MUTE"
        const val ACTION_ADJUST_VOLUME = "de.allelin.app.WIDGET_ADJUST_VOLUME"
        private const val CONNECT_TIMEOUT_MS = 6_000L
        private const val PREFS_NAME = "phonecontrol_widget"
        private const val KEY_MUTED = "muted"
        private const val KEY_VOLUME = "volume"
        private const val KEY_LAST_SYNC = "last_sync_ms"
        private const val EXTRA_DELTA = "delta"
        // Stale-threshold: 15 min without sync → show stale icon
        const val STALE_THRESHOLD_MS = 15 * 60 * 1000L

        /**
         * Set with compareAndSet in both tap handlers and cleared in their finally blocks.
         */
        private val busy = AtomicBoolean(false)

        /**
         * Defaults to unmuted before anything has been saved.
         */
        fun loadMuted(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_MUTED, false)
        }

        fun saveMuted(context: Context, muted: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_MUTED, muted).apply()
        }

        /**
         * Defaults to full volume 1.0 before the first save.
         */
        fun loadVolume(context: Context): Float {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getFloat(KEY_VOLUME, 1.0f)
        }

        fun saveVolume(context: Context, value: Float) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putFloat(KEY_VOLUME, value).apply()
        }

        fun saveLastSync(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply()
        }

        /**
         * 0 means never synced; render and syncFromApp treat it as not stale rather than as long
         * ago.
         */
        fun loadLastSync(context: Context): Long {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_SYNC, 0L)
        }

        fun syncFromApp(context: Context, muted: Boolean, volume: Float) {
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val mutedChanged = sp.getBoolean(KEY_MUTED, false) != muted
            // Differences below 0.005 count as equal, so 0.50 stored and 0.503 reported neither
            // rewrites the values nor re-renders.
            val volChanged = kotlin.math.abs(sp.getFloat(KEY_VOLUME, 1.0f) - volume) > 0.005f
            // A widget shown as stale is re-rendered as well, so the new sync time clears its look.
            val lastSync = sp.getLong(KEY_LAST_SYNC, 0L)
            val wasStale = lastSync > 0L && (System.currentTimeMillis() - lastSync) > STALE_THRESHOLD_MS
            // The sync time is written on every call, even when nothing changed, so an app that
            // keeps reporting keeps the widget from going stale.
            val ed = sp.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            if (mutedChanged || volChanged) {
                ed.putBoolean(KEY_MUTED, muted).putFloat(KEY_VOLUME, volume)
            }
            ed.apply()
            // A fresh sync that is neither changed nor coming out of staleness only writes the
            // timestamp.
            if (mutedChanged || volChanged || wasStale) render(context)
        }

        fun render(context: Context, pending: Boolean = false) {
            val ctx = context.applicationContext
            val muted = loadMuted(ctx)
            val views = RemoteViews(ctx.packageName, R.layout.widget_mute)

            // Stale detection
            val lastSync = loadLastSync(ctx)
            // Example: a sync 16 minutes ago is 960000 ms, above the 900000 ms threshold, so the
            // stale icon and 0.40 alpha are used.
            val isStale = lastSync > 0L &&
                (System.currentTimeMillis() - lastSync) > STALE_THRESHOLD_MS

            // Mute icon (muted/unmuted, each with a stale variant)
            views.setImageViewResource(
                R.id.widget_btn_mute,
                when {
                    // Muted-and-stale must come before the plain stale branch, or a muted stale
                    // widget would lose its muted look.
                    muted && isStale -> R.drawable.ic_widget_volume_off_stale
                    isStale -> R.drawable.ic_widget_volume_stale
                    muted -> R.drawable.ic_widget_volume_off
                    else -> R.drawable.ic_widget_volume
                }
            )

            // Mute tap
            val toggleIntent = Intent(ctx, MuteWidgetProvider::class.java).setAction(ACTION_TOGGLE)
            // FLAG_UPDATE_CURRENT updates the PendingIntent stored under request code 0 on each
            // render instead of adding another; FLAG_IMMUTABLE stops the widget host from changing
            // the intent.
            val togglePending = PendingIntent.getBroadcast(
                ctx, 0, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_mute, togglePending)

            // Volume ± taps
            for ((i, delta) in intArrayOf(-5, +5).withIndex()) {
                val viewId = if (i == 0) R.id.widget_btn_minus else R.id.widget_btn_plus
                val intent = Intent(ctx, MuteWidgetProvider::class.java)
                    .setAction(ACTION_ADJUST_VOLUME)
                    .putExtra(EXTRA_DELTA, delta)
                // Request codes 100 and 101 keep the minus and plus intents apart: they differ
                // only in their extra, which PendingIntent matching ignores, so a shared code
                // would make both buttons send the same delta.
                val pi = PendingIntent.getBroadcast(
                    ctx, 100 + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(viewId, pi)
            }

            // Visual feedback for pending/stale state via alpha
            val alpha = when {
                // pending takes precedence over stale, so a running op shows 0.35 even on a stale
                // widget.
                pending -> 0.35f
                isStale -> 0.40f
                else -> 1.0f
            }
            // setAlpha is called on each button view by method name through RemoteViews.
            views.setFloat(R.id.widget_btn_mute, "setAlpha", alpha)
            views.setFloat(R.id.widget_btn_minus, "setAlpha", alpha)
            views.setFloat(R.id.widget_btn_plus, "setAlpha", alpha)

            // Apply to all active widget instances
            val mgr = AppWidgetManager.getInstance(ctx)
            val cn = ComponentName(ctx, MuteWidgetProvider::class.java)
            // updateAppWidget replaces each instance's whole layout, so every render must set the
            // icon, all three click intents and the alpha again.
            mgr.updateAppWidget(mgr.getAppWidgetIds(cn), views)
        }
    }
}
