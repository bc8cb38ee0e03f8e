/*
 * Turns live polling on or off. The flag is saved in LiveSettings first, then WorkManager is
 * brought in line with it. Enabling ensures the notification channel and registers LiveCheckWorker
 * as a unique 15-minute periodic job that needs a network connection. Disabling cancels that job
 * and cancels the ongoing status notification.
 */
package com.garrotec.assistant.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garrotec.assistant.data.LiveNotifier
import com.garrotec.assistant.data.LiveSettings
import java.util.concurrent.TimeUnit

/**
 * 推送开关 + 轮询调度入口。
 * 开关状态落 [LiveSettings]；WorkManager 是唯一调度入口：
 * 拉取能力开启 → 注册周期任务；关闭 → 取消该任务。
 */
object LiveNotifyScheduler {
    private const val UNIQUE_WORK_NAME = "live-check"

    fun isEnabled(context: Context): Boolean = LiveSettings.isEnabled(context)

    fun setEnabled(context: Context, enabled: Boolean) {
        LiveSettings.setEnabled(context, enabled)
        val wm = WorkManager.getInstance(context)
        // The early return skips channel setup and scheduling when the feature is turned off.
        if (!enabled) {
            wm.cancelUniqueWork(UNIQUE_WORK_NAME)
            LiveNotifier.cancelOngoingStatus(context)
            return
        }
        LiveNotifier.ensureChannel(context)
        schedule(wm)
    }

    private fun schedule(wm: WorkManager) {
        val request = PeriodicWorkRequestBuilder<LiveCheckWorker>(
            15L,
            TimeUnit.MINUTES,
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // UPDATE keeps an existing job under the same name, so calling setEnabled(true) again
        // never adds a second periodic job.
        wm.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
