/*
 * Undoes the immersive board settings when the owning DisposableEffect leaves composition. It
 * clears keep-screen-on only when style.keepOn requested it, shows the system bars again, reports
 * immersive as off and restores the saved orientation.
 */
package com.garrotec.assistant.ui.tools

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class DanmakuImmersiveDisposable(
    private val style: DanmakuStyle,
    private val window: android.view.Window?,
    private val controller: WindowInsetsControllerCompat?,
    private val onImmersiveChange: (Boolean) -> Unit,
    private val activity: android.app.Activity?,
    private val previous: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        if (style.keepOn) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        controller?.show(WindowInsetsCompat.Type.systemBars())
        onImmersiveChange(false)
        // A null saved orientation falls back to unspecified, so the system chooses.
        activity?.requestedOrientation = previous ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
