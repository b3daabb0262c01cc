/*
 * Holds the UnityNativeOverlay instance, set by its constructor and cleared by destroy.
 */
package com.telmetro.jnativeads

object UnityNativeOverlayBridge
{

        var nativeOverlayInstance: UnityNativeOverlay? = null
}
