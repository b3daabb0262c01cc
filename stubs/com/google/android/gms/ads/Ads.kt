// Stand-in for the Google Mobile Ads SDK (served by no registry here): the members the library calls,
// and an ad server that serves only the ads its caller queued, in order, later
// on the main looper, as the SDK answers.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

object AdServer {
    val queues = HashMap<String, ArrayDeque<NativeAd>>()

    fun queue(adUnitId: String, vararg ads: NativeAd) = queues.getOrPut(adUnitId) { ArrayDeque() }.addAll(ads)
}

abstract class AdListener {
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

class LoadAdError(val code: Int, val message: String)

class AdRequest { class Builder { fun build() = AdRequest() } }

class VideoOptions { class Builder { fun build() = VideoOptions() } }

class AdLoader(private val builder: Builder) {
    fun loadAd(request: AdRequest) = with(builder) {
        Handler(Looper.getMainLooper()).post {
            val ad = AdServer.queues[adUnitId]?.removeFirstOrNull()
            if (ad == null) listener?.onAdFailedToLoad(LoadAdError(3, "No fill."))
            else onAd?.onNativeAdLoaded(ad.also { it.options = options; it.listener = listener })
        }
    }

    class Builder(context: Context, internal val adUnitId: String) {
        internal var onAd: NativeAd.OnNativeAdLoadedListener? = null
        internal var listener: AdListener? = null
        internal var options: NativeAdOptions? = null

        fun forNativeAd(onAd: NativeAd.OnNativeAdLoadedListener) = apply { this.onAd = onAd }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = apply { this.options = options }
        fun build() = AdLoader(this)
    }
}
