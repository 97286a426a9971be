/*
 * Lets Compose unregister a broadcast receiver from the activity when the disposable effect that
 * returned this object ends.
 */
package com.garsanix.dzbrowser.ui

import android.content.BroadcastReceiver

import androidx.compose.runtime.DisposableEffectResult

import com.garsanix.dzbrowser.MainActivity

class ReceiverDisposer(private val activity: MainActivity, private val receiver: BroadcastReceiver) : DisposableEffectResult {
    override fun dispose() { activity.unregisterReceiver(receiver) }
}
