/*
 * Reconciles the local nickname with the cloud profile, then refreshes admin status, swallowing
 * any exception.
 */
package com.garrotec.assistant.ui

import android.content.Context

suspend fun syncProfile(context: Context) {
    runCatching {
        val local = com.garrotec.assistant.data.ProfileStore.load(context).nickname
        val name = com.garrotec.assistant.data.CloudProfile.ensure(context, local)
        // Writes locally only when the cloud returns a different name.
        if (name != local) {
            com.garrotec.assistant.data.ProfileStore.setNickname(context, name)
        }
        com.garrotec.assistant.data.CloudProfile.refreshAdmin(context)
    }
}
