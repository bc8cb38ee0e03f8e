/*
 * WorkManager job that looks up live status for the effective uid and notifies only when it flips
 * from off to on, using the last status kept in LiveSettings; it then saves the new status and,
 * with strong notify on, refreshes the ongoing status notification.
 */
package com.garrotec.assistant.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.LiveApi
import com.garrotec.assistant.data.LiveNotifier
import com.garrotec.assistant.data.LiveSettings

/**
 * 开播检查（由 [LiveNotifyScheduler] 调度）：从未播变为在播时发一次开播通知；
 * 开了强提醒就同时刷新常驻状态通知。
 */
class LiveCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val config = ConfigLoader.load(ctx)
        val uid = LiveSettings.effectiveUid(ctx, config.up.uid)
        val info = LiveApi.fetchLiveInfo(uid).getOrElse { return Result.retry() }
        // The stored flag is read before setLastLive below; while the stream stays live, later
        // runs see true and stay silent.
        if (info.isLive && !LiveSettings.lastLive(ctx)) {
            LiveNotifier.notifyLive(ctx, config.up.name, info.title, info.url)
        }
        LiveSettings.setLastLive(ctx, info.isLive)
        // The ongoing notification is refreshed on every successful run, whether live or not.
        if (LiveSettings.strongNotify(ctx)) {
            LiveNotifier.showOngoingStatus(ctx, config.up.name, info.roomId, info.isLive, info.title)
        }
        return Result.success()
    }
}
