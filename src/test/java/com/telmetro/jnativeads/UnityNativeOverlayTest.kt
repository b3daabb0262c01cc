/*
 * Checks UnityNativeOverlay end to end: each test queues ads for "unit", loads them with a
 * 30-second refresh, and advances the main looper's clock with pass so posted load answers and
 * timed reloads run. Callbacks append their names, or the error message, to events in order.
 * Robolectric does not launch started activities, so open() builds the screen from the intent that
 * show() leaves on the game activity. Global state is reset by the field initializers: the game
 * activity is set on UnityPlayer, the overlay puts itself on the bridge, and the ad queues are
 * cleared.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Looper
import com.google.android.gms.ads.*
import com.google.android.gms.ads.nativead.*
import com.google.android.gms.ads.nativead.NativeAdOptions.Companion.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE as LANDSCAPE
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityNativeOverlayTest {
    private val events = mutableListOf<String>()
    /**
     * Declared before overlay so that UnityPlayer.currentActivity is already set when the overlay
     * is built.
     */
    private val game = Robolectric.setupActivity(Activity::class.java).also { UnityPlayer.currentActivity = it }
    private val overlay = UnityNativeOverlay(object : UnityNativeOverlayCallback {
        // The message comes from the LoadAdError, so a failed load records text such as "No fill."
        // rather than a name.
        override fun onLoadFailed(error: LoadAdError?) { events += error!!.message }
        override fun onLoadSucceed() { events += "loaded" }
        override fun onClicked() { events += "click" }
        override fun onClosed() { events += "closed" }
        override fun onImpression() { events += "shown" }
    })
    /**
     * AdServer is a global object, so its queues are cleared here to keep ads left over from
     * earlier tests out of this one.
     */
    private val ads = List(3) { NativeAd("ad$it", "", "") }.also { AdServer.queues.clear() }

    /**
     * idleFor moves the clock forward and runs every task that falls due; pass(0) runs only tasks
     * already due, such as a posted load answer.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun load(vararg queued: NativeAd, template: String = "Portrait") {
        AdServer.queue("unit", *queued)
        overlay.loadAd("unit", template, 30)
        pass(0)
    }

    private fun open(): JNativeLandscape {
        overlay.show()
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(JNativeLandscape::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(JNativeLandscape::class.java, intent).setup().get()
    }

    /**
     * The second load finds the queue empty, so it fails with "No fill.", and the test expects the
     * earlier ad destroyed and cleared.
     */
    @Test fun loadReportsSuccessThenFailureAndDestroysThePrevious() {
        load(ads[0])
        assertSame(ads[0], overlay.currentNativeAd)
        load()
        assertTrue(ads[0].destroyed)
        assertNull(overlay.currentNativeAd)
        assertEquals(listOf("loaded", "No fill."), events)
    }

    /**
     * Reads the ratio that AdLoader copies from the request's options onto each served ad.
     */
    @Test fun templatePicksMediaAspectRatio() {
        load(ads[0], template = "LandscapeRight")
        assertEquals(LANDSCAPE, ads[0].options?.mediaAspectRatio)
        load(ads[1], ads[2], template = "Landscape")
        assertEquals(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT, ads[1].options?.mediaAspectRatio)
        // The screen must be open and visible, or the 30-second reload that serves ads[2] never
        // runs.
        open()
        pass(30)
        assertEquals(LANDSCAPE, ads[2].options?.mediaAspectRatio)
    }

    @Test fun withoutActivityNoRequestAndNothingOpens() {
        load(ads[0], ads[1])
        // With no game activity, the next load sends no request: ads[1] stays queued, yet the held
        // ad is still destroyed.
        UnityPlayer.currentActivity = null
        load()
        assertTrue(ads[0].destroyed)
        assertEquals(1, AdServer.queues["unit"]?.size)
        overlay.show()
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test fun showOpensTheScreenRefreshesWhileVisibleAndRetriesAfterOneSecond() {
        load(ads[0], ads[1])
        val screen = open()
        assertEquals("ad0", screen.headline.text)
        // At 30 s ads[1] replaces ads[0], which is destroyed. The next 30 s finds the queue empty
        // and keeps ads[1], and an ad queued afterwards shows one second later.
        pass(30)
        assertEquals("ad1", screen.headline.text)
        assertTrue(ads[0].destroyed)
        pass(30)
        AdServer.queue("unit", ads[2])
        pass(1)
        assertEquals("ad2", screen.headline.text)
    }

    @Test fun reloadStopsWhenScreenNotVisible() {
        load(ads[0], ads[1])
        overlay.show()
        // Built without the show intent and then paused, so onPause clears visibility and no
        // reload runs in 60 s.
        Robolectric.buildActivity(JNativeLandscape::class.java).setup().pause()
        pass(60)
        assertSame(ads[0], overlay.currentNativeAd)
    }

    @Test fun impressionsAndClicksOfFirstAndReloadedAds() {
        load(ads[0], ads[1])
        val screen = open()
        screen.callToAction.performClick()
        pass(30)
        screen.callToAction.performClick()
        // Each bound ad reports one impression, and each click goes to the ad shown at that
        // moment.
        assertEquals(listOf("loaded", "shown", "click", "shown", "click"), events)
    }

    @Test fun closeButtonAndBackCloseTheScreen() {
        load(ads[0])
        // Both screens show the same ad; closing one by button and one by Back must finish both
        // and report closed twice.
        val screens = listOf(open(), open())
        screens[0].close.performClick()
        screens[1].onBackPressed()
        assertTrue(screens.all { it.isFinishing })
        assertEquals(2, events.count { it == "closed" })
    }

    @Test fun resumeWaitsOneSecondThenFifteenAndPauseCancels() {
        load(*ads.toTypedArray())
        val screen = open()
        // The first resume reloads after 1 s. A second resume waits 15 s, shown by no change at 14
        // s and a change at 15 s. After pause, 60 s pass with an ad queued and nothing changes, so
        // the refresh stops as well.
        overlay.onAppResume()
        pass(1)
        assertEquals("ad1", screen.headline.text)
        overlay.onAppResume()
        pass(14)
        assertEquals("ad1", screen.headline.text)
        pass(1)
        assertEquals("ad2", screen.headline.text)
        overlay.onAppPause()
        AdServer.queue("unit", ads[0])
        pass(60)
        assertEquals("ad2", screen.headline.text)
    }

    @Test fun destroyReleasesAdAndBridge() {
        load(ads[0])
        // The test expects destroy to destroy the held ad and clear the bridge.
        overlay.destroy()
        assertTrue(ads[0].destroyed)
        assertNull(UnityNativeOverlayBridge.nativeOverlayInstance)
    }

    @Test fun newestOverlayIsOnTheBridge() {
        // Building a second overlay replaces the bridge entry, and screens that read the bridge
        // then follow the new overlay.
        val next = UnityNativeOverlay(overlay.callback!!)
        assertSame(next, UnityNativeOverlayBridge.nativeOverlayInstance)
    }
}
