/*
 * Shows the overlay's current native ad full-screen over the game. onCreate builds a column of
 * headline, body and call-to-action inside a NativeAdView, pins a close button top-end, and fills
 * the views from the overlay that UnityNativeOverlayBridge holds. The companion remembers the
 * newest created screen, so notifyAdRefreshed can put a reloaded ad on it. onResume and onPause
 * write the overlay's isActivityVisible flag, which the tests show decides whether timed reloads
 * run. The close button and Back both finish the screen and report onClosed.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/** The full-screen ad that UnityNativeOverlay.show() opens over the game. */
class JNativeLandscape : Activity() {
    private lateinit var adView: NativeAdView
    lateinit var headline: TextView
    lateinit var body: TextView
    lateinit var callToAction: Button
    lateinit var close: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        headline = TextView(this)
        body = TextView(this)
        callToAction = Button(this)
        close = Button(this)
        close.text = "Close"
        close.setOnClickListener { closeAd() }
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        listOf(headline, body, callToAction).forEach(column::addView)
        adView = NativeAdView(this)
        adView.addView(column)
        // The NativeAdView setter hooks this button's click to onAdClicked on the listener of
        // whichever ad setNativeAd bound last, so a click after a refresh counts for the new ad.
        adView.callToActionView = callToAction
        // -2 is WRAP_CONTENT for both sides, so the close button keeps its own size in the top-end
        // corner.
        adView.addView(close, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        setContentView(adView)
        // Only the newest screen is kept; if two are open, notifyAdRefreshed updates just this
        // one.
        current = this
        // With no ad loaded the screen stays blank until notifyAdRefreshed delivers one.
        overlay?.currentNativeAd?.let { showAd(it) }
    }

    private fun showAd(nativeAd: NativeAd) {
        headline.text = nativeAd.headline
        body.text = nativeAd.body
        callToAction.text = nativeAd.callToAction
        // setNativeAd reports onAdImpression through the ad's listener, so every showAd call,
        // refreshes included, counts one impression.
        adView.setNativeAd(nativeAd)
    }

    override fun onResume() {
        super.onResume()
        overlay?.isActivityVisible = true
    }

    override fun onPause() {
        super.onPause()
        overlay?.isActivityVisible = false
    }

    @Deprecated("Back closes the ad")
    override fun onBackPressed() = closeAd()

    private fun closeAd() {
        finish()
        // Read after finish; when the bridge holds no overlay, no onClosed is reported.
        overlay?.callback?.onClosed()
    }

    override fun onDestroy() {
        // The identity check keeps an older screen's destruction from clearing a newer screen.
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        private var current: JNativeLandscape? = null
        /**
         * A getter, so each read follows the bridge and sees the newest overlay, or null after
         * destroy.
         */
        private val overlay get() = UnityNativeOverlayBridge.nativeOverlayInstance

        /** Puts a reloaded ad on the open screen. */
        fun notifyAdRefreshed(nativeAd: NativeAd) {
            current?.showAd(nativeAd)
        }
    }
}
