// Stand-in for the Google Mobile Ads SDK's native ad classes: the members the library calls. A served ad keeps
// the request's options and the loader's listener, which its view tells of impressions and clicks.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.VideoOptions

class NativeAd(val headline: String, val body: String, val callToAction: String) {
    var options: NativeAdOptions? = null
    var listener: AdListener? = null
    var destroyed = false

    fun destroy() { destroyed = true }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions(val mediaAspectRatio: Int) {
    class Builder {
        private var mediaAspectRatio = 0

        fun setMediaAspectRatio(ratio: Int) = apply { mediaAspectRatio = ratio }
        fun setVideoOptions(videoOptions: VideoOptions) = this
        fun setAdChoicesPlacement(placement: Int) = this
        fun build() = NativeAdOptions(mediaAspectRatio)
    }

    companion object {
        const val NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 1
        const val NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT = 2
        const val ADCHOICES_TOP_LEFT = 0
    }
}

class NativeAdView(context: Context) : FrameLayout(context) {
    private var nativeAd: NativeAd? = null

    var callToActionView: View? = null
        set(view) {
            field = view
            view?.setOnClickListener { nativeAd?.listener?.onAdClicked() }
        }

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        nativeAd.listener?.onAdImpression()
    }
}
