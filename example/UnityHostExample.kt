// The start: plays the Unity game's part (and, through Robolectric, the Android system's) and prints
// what comes back. Input: -Dunit=ID -Dtemplate=NAME -Drefresh=SECONDS -Dads="headline|body|cta;..."
import android.app.Activity
import android.os.Looper
import com.google.android.gms.ads.*
import com.google.android.gms.ads.nativead.NativeAd
import com.telmetro.jnativeads.*
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The Robolectric runner provides a simulated main looper and activities, so the example runs on
 * the JVM as a JUnit test.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun run() {
        // Sends android.util.Log output to stdout, so library logs print between the callback
        // lines.
        ShadowLog.stream = System.out
        val unit = System.getProperty("unit", "unit")
        val refresh = System.getProperty("refresh", "30").toLong()
        // Blank entries are dropped and each remaining entry is split on '|'. For example
        // "A|a|Go;;B|b|Buy" yields two ads. An entry with fewer than three parts throws when
        // destructured.
        val ads = System.getProperty("ads", "").split(";").filter { it.isNotBlank() }
            .map { it.split("|").let { (h, b, c) -> NativeAd(h, b, c) } }
        val game = Robolectric.setupActivity(Activity::class.java)
        // Must be set before loadAd; the tests show that without it no request goes out and show
        // opens nothing.
        UnityPlayer.currentActivity = game
        AdServer.queue(unit, *ads.toTypedArray())
        val overlay = UnityNativeOverlay(object : UnityNativeOverlayCallback {
            override fun onLoadFailed(error: LoadAdError?) = println("onLoadFailed(${error?.message})")
            override fun onLoadSucceed() = println("onLoadSucceed()")
            override fun onClicked() = println("onClicked()")
            override fun onClosed() = println("onClosed()")
            override fun onImpression() = println("onImpression()")
        })
        overlay.loadAd(unit, System.getProperty("template", "LandscapeLeft"), refresh)
        // Runs the load answer posted to the main looper, so a callback fires and currentNativeAd
        // is set before the check.
        shadowOf(Looper.getMainLooper()).idle()
        if (overlay.currentNativeAd != null) {
            overlay.show()
            // show() only records an intent on the game activity, so the screen is built from that
            // intent; its onCreate reads the current ad.
            val screen = Robolectric.buildActivity(JNativeLandscape::class.java, shadowOf(game).nextStartedActivity).setup().get()
            // Pass 0 prints the first ad, and each later pass advances refresh seconds so the next
            // queued ad shows. With two ads the last pass finds the queue empty and prints the
            // second again.
            for (pass in 0..ads.size) {
                if (pass > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(refresh))
                println("shown: ${screen.headline.text}")
            }
            screen.callToAction.performClick()
            screen.close.performClick()
        }
        // The tests show destroy releases the current ad and clears the bridge.
        overlay.destroy()
    }
}
