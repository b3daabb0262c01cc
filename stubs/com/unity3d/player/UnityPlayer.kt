// Stand-in for Unity's engine: only the static field the library reads. The game (the example or a
// test) sets it to the activity that stands for the game's.
package com.unity3d.player

import android.app.Activity

object UnityPlayer {
    @JvmField var currentActivity: Activity? = null
}
