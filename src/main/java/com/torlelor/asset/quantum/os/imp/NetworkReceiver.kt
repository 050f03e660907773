/*
 * Receives broadcasts and ignores them: onReceive does nothing with the context or the intent.
 */
package com.torlelor.asset.quantum.os.imp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NetworkReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) = Unit
}
