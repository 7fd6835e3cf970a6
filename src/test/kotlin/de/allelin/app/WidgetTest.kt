/*
 * Tests the mute widget the way a launcher uses it. Robolectric's widget shadow creates one
 * instance, taps act on its rendered views, and results are read from the PC server, the
 * provider's stored values, the button icon and toasts. The provider works on another thread, so
 * awaitToast polls the latest toast while idling the main looper. Only PcServerRule runs here; one
 * test opens MainActivity briefly.
 */
package de.allelin.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.allelin.app.widget.MuteWidgetProvider
import de.allelin.app.widget.MuteWidgetProvider.Companion.ACTION_TOGGLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The home-screen widget as the launcher drives it, against the stand-in PC server. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val server = PcServerRule()

    private val ctx = ApplicationProvider.getApplicationContext<App>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
    /**
     * Created once per test instance, before the test body runs.
     */
    private val widgetId = widgets.createWidget(MuteWidgetProvider::class.java, R.layout.widget_mute)

    /**
     * Looks the view up afresh on each call; the non-null assertion fails when the layout lacks
     * that id.
     */
    private fun tap(viewId: Int) = widgets.getViewFor(widgetId).findViewById<android.view.View>(viewId)!!.performClick()

    /**
     * The resource id the mute button's drawable was created from tells the normal, muted and
     * stale icons apart.
     */
    private fun icon(): Int = shadowOf(widgets.getViewFor(widgetId).findViewById<ImageButton>(R.id.widget_btn_mute)!!.drawable).createdFromResId

    /** The provider works on its own thread and posts its toast to the main looper. */
    private fun awaitToast(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (ShadowToast.getTextOfLatestToast() != text) {
            // Fails after 15 s, naming both the expected toast and the latest one.
            check(System.currentTimeMillis() < end) { "toast '$text', latest '${ShadowToast.getTextOfLatestToast()}'" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        Thread.sleep(100) // the worker frees the busy flag just after posting
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun toggleAndVolumeButtons_changeThePc_storeRenderAndToast() {
        tap(R.id.widget_btn_mute)
        awaitToast(ctx.getString(R.string.widget_toast_muted))
        // Both the PC and the widget's own stored state must be muted.
        assertTrue(server.pc.muted && MuteWidgetProvider.loadMuted(ctx))
        assertEquals(R.drawable.ic_widget_volume_off, icon())

        // 0.53 reads as 52.99998 in float; a step must still go to 58.
        server.pc.setMasterFromPc(0.53f)
        tap(R.id.widget_btn_plus)
        awaitToast(ctx.getString(R.string.widget_toast_volume, 58))
        assertEquals(0.58f, server.pc.masterVolume, 0.001f)
        assertEquals(0.58f, MuteWidgetProvider.loadVolume(ctx), 0.001f)
        // A volume step unmutes.
        assertTrue(!server.pc.muted && !MuteWidgetProvider.loadMuted(ctx))
        assertEquals(R.drawable.ic_widget_volume, icon())

        tap(R.id.widget_btn_minus)
        // Minus from 0.58 comes back to 0.53.
        awaitToast(ctx.getString(R.string.widget_toast_volume, 53))
        assertEquals(0.53f, server.pc.masterVolume, 0.001f)
    }

    @Test
    fun errors_unreachableBusyAndNotPaired() {
        server.pc.stop()
        // With the server stopped, the first tap starts a request that cannot reach the PC. The
        // broadcast sent right after finds the worker busy, so the busy toast comes before the
        // unreachable one.
        tap(R.id.widget_btn_mute)
        ctx.sendBroadcast(Intent(ctx, MuteWidgetProvider::class.java).setAction(ACTION_TOGGLE))
        awaitToast(ctx.getString(R.string.widget_busy))
        awaitToast(ctx.getString(R.string.widget_error_unreachable))

        // Without a stored token, the widget reports not paired.
        ctx.container.pairingManager.deleteToken(server.entry.key)
        tap(R.id.widget_btn_plus)
        awaitToast(ctx.getString(R.string.widget_error_not_paired))
    }

    @Test
    fun rendersStaleIconsAfter15MinutesWithoutSync_evenOnceTheAppOpenedOffline() {
        ctx.getSharedPreferences("phonecontrol_widget", Context.MODE_PRIVATE).edit()
            .putLong("last_sync_ms", System.currentTimeMillis() - MuteWidgetProvider.STALE_THRESHOLD_MS - 60_000).commit()
        MuteWidgetProvider.render(ctx)
        assertEquals(R.drawable.ic_widget_volume_stale, icon())
        MuteWidgetProvider.saveMuted(ctx, true)
        // The app, opened while the PC is off, knows nothing newer than the widget.
        server.pc.stop()
        // Opening the app while the PC is off must not refresh the sync time, so the muted icon
        // stays stale.
        ActivityScenario.launch(MainActivity::class.java).use { shadowOf(Looper.getMainLooper()).idle() }
        MuteWidgetProvider.render(ctx)
        assertEquals(R.drawable.ic_widget_volume_off_stale, icon())
        // Saving a sync now makes the muted icon fresh again.
        MuteWidgetProvider.saveLastSync(ctx)
        MuteWidgetProvider.render(ctx)
        assertEquals(R.drawable.ic_widget_volume_off, icon())
    }
}
