/*
 * Lets the owner of UnityNativeOverlay react to native ad load results, clicks and impressions.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.LoadAdError

interface UnityNativeOverlayCallback
{
        fun onLoadFailed(error: LoadAdError?)
        fun onLoadSucceed()
        fun onClicked()
        fun onClosed()
        fun onImpression()


}
