/*
 * Loads a native ad with the Google Mobile Ads AdLoader for a Unity game, opens JNativeLandscape
 * to show it, and refreshes it on a main-thread timer while the activity is marked visible. loadAd
 * stores the unit id, template and interval, then posts the first load. show starts the activity
 * and schedules a reload. Each successful reload hands the ad to JNativeLandscape and schedules
 * the next one, and a failed reload retries after one second. The held ad is destroyed before it
 * is replaced, pause and resume cancel or restart the timer, and the instance registers itself in
 * UnityNativeOverlayBridge until destroy.
 */
package com.telmetro.jnativeads

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.unity3d.player.UnityPlayer

class UnityNativeOverlay (callback: UnityNativeOverlayCallback)
{
    private val tag: String = "UnityNativeOverlay"

    /**
     * Every load and reload timer runs on the main thread, and cancelReload can only remove
     * runnables posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    var currentNativeAd: NativeAd? = null
    /**
     * In seconds; callers multiply by 1000, so 30 becomes a 30000 ms delay.
     */
    var refresh = 30L
    /**
     * Chooses the onAppResume delay: 1000 ms on the first resume, 15000 ms after that.
     */
    var isFirstTime: Boolean = true
    var callback: UnityNativeOverlayCallback? = callback
    var orientation: String? = null

    /**
     * Checked when a reload fires and when it completes; false ends the loop without rescheduling.
     * Nothing in this class sets it.
     */
    var isActivityVisible: Boolean = false

    /**
     * At most one reload is pending, because scheduleReload cancels the old one before it stores a
     * new one.
     */
    private var reloadRunnable: Runnable? = null
    var lastAdUnitId: String? = null
    init {
        // The constructor registers this instance globally, and a later instance overwrites it.
        UnityNativeOverlayBridge.nativeOverlayInstance = this
    }

    fun loadAd(adUnitId: String, template: String, refresh: Long) {
        this.refresh = refresh
        lastAdUnitId = adUnitId
        // The template is kept as orientation, and reloads treat any value starting with
        // "Landscape" as landscape.
        orientation = template

        // The old ad is destroyed before the request, so only one ad is ever held.
        val loadAd = Runnable {
            // destroy old
            currentNativeAd?.destroy()
            currentNativeAd = null

            val builder = NativeAdOptions.Builder()
            // Only these two exact names get landscape media; any other template gets portrait.
            if (template == "LandscapeLeft" || template == "LandscapeRight") {
                builder.setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
            } else {
                builder.setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
            }

            builder.setVideoOptions(VideoOptions.Builder().build())
            builder.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
            // With no Unity activity the load is skipped and no callback fires.
            val activity = UnityPlayer.currentActivity ?: return@Runnable
            val adLoader = AdLoader.Builder(activity, adUnitId)
                  .forNativeAd { nativeAd ->
                      Log.d(tag, "Native Ad First Loaded successfully.")
                      // Destroys any ad stored after the old one was cleared, such as one from a
                      // reload, before replacing it.
                      currentNativeAd?.destroy()
                      currentNativeAd = nativeAd

                    callback?.onLoadSucceed()

                    }
                  .withAdListener(object : AdListener() {
                      override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                          Log.d(tag, "Native Ad failed to load: ${loadAdError.message}")
                          callback?.onLoadFailed(loadAdError)
                    }

                      override fun onAdClicked() {
                          callback?.onClicked()
                      }

                      override fun onAdImpression() {
                          Log.d(tag, "Native onAdImpression $callback}")
                          callback?.onImpression()
                      }
                  })
                  .withNativeAdOptions(builder.build())
                  .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }

        mainHandler.post(loadAd)
    }

    fun show() {
        val currentActivity = UnityPlayer.currentActivity
        if (currentActivity == null) {
            Log.e(tag, "UnityPlayer.currentActivity is null. Cannot show Android Activity.")
            return
        }
        currentActivity.startActivity(Intent(currentActivity, JNativeLandscape::class.java))

        // The first reload comes one interval after showing, e.g. refresh 30 gives 30000 ms.
        scheduleReload(refresh * 1000, "OnShow", "ShowFirst")
    }

    /**
     * Here refresh is in milliseconds, not seconds; from and root only label log lines.
     */
    private fun scheduleReload(refresh: Long, from: String, root: String) {


        cancelReload()

        Log.d(tag, "$root $from Reloading After ${refresh/1000}s...")

        reloadRunnable = Runnable {
            // 👇 Проверяем: активити сейчас видимый?
            if (!isActivityVisible) {
                Log.d(tag, "Activity not visible → stop reload loop.")
                return@Runnable
            }

            val activity = UnityPlayer.currentActivity ?: return@Runnable

            // Throws if loadAd was never called, since lastAdUnitId is still null.
            val adLoader = AdLoader.Builder(activity, lastAdUnitId!!)
                .forNativeAd { nativeAd ->
                    Log.d(tag, "$root $from Reloaded native ad successfully: ${nativeAd.headline}")
                    currentNativeAd?.destroy()
                    currentNativeAd = nativeAd

                    // перезаливаем UI + запускаем новый цикл через refresh сек
                    if (isActivityVisible) {
                        mainHandler.post {
                            JNativeLandscape.notifyAdRefreshed(nativeAd)
                            scheduleReload(this@UnityNativeOverlay.refresh * 1000, "OnShowRefresh", root)
                        }
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(e: LoadAdError) {
                        // если упала — пробуем ещё раз через секунду
                        if (isActivityVisible) {
                            mainHandler.post {
                                scheduleReload(1000, "FailedToReload", root)
                            }
                        }
                    }

                    override fun onAdClicked() {
                        callback?.onClicked()
                    }

                    override fun onAdImpression() {
                        Log.d(tag, "Native OnAdImpression $callback}")
                        callback?.onImpression()
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setMediaAspectRatio(
                            if (orientation?.startsWith("Landscape") == true)
                                NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE
                            else
                                NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT
                        )
                        .build()
                )
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
            Log.d(tag, "$root $from Reloading...")
        }

        mainHandler.postDelayed(reloadRunnable!!, refresh)
    }

    fun cancelReload() {
        // Removes only a reload not yet run; a request already sent can still complete and
        // reschedule.
        reloadRunnable?.let { mainHandler.removeCallbacks(it) }
        reloadRunnable = null
    }

    // ===== lifecycle hooks =====

    fun onAppPause() {
        Log.d(tag, "App paused => cancel reload timer")
        cancelReload()
    }

    fun onAppResume() {
        Log.d(tag, "App resumed => resume reload timer")

        // Resuming restarts the timer whether or not the activity is visible; the runnable checks
        // visibility when it fires.
        if (isFirstTime)
        {
            isFirstTime = false

            scheduleReload(1000L,"OnResume", "ResumeFirstTime")
        }
        else
        {
            scheduleReload(15000L, "OnResume", "ResumeFirstTime")
        }

    }
    fun destroy() {
        cancelReload()
        currentNativeAd?.destroy()
        currentNativeAd = null
        // Clears the global reference even if another instance registered later.
        UnityNativeOverlayBridge.nativeOverlayInstance = null

    }


}
