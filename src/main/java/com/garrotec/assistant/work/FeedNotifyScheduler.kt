/*
 * Turns feed checking on or off and schedules FeedCheckWorker through WorkManager. setEnabled
 * first saves the flag in FeedSettings. It then either ensures the notification channel and
 * enqueues a 15-minute periodic job that needs a network connection, or cancels that job. checkNow
 * reads the same saved flag and enqueues a one-shot job under a separate unique name, so manual
 * and periodic checks never replace each other.
 */
package com.garrotec.assistant.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garrotec.assistant.data.FeedNotifier
import com.garrotec.assistant.data.FeedSettings
import java.util.concurrent.TimeUnit

/**
 * 动态订阅开关 + 检查调度入口（与 [LiveNotifyScheduler] 结构一致）。
 *
 * 开关状态落 [FeedSettings]；WorkManager 是唯一调度入口：
 * 开关开启 → 注册 [FeedCheckWorker] 周期任务（约 15 分钟一次）；关闭 → 取消周期任务。
 * 手动检查（[checkNow]）用一次性任务立即触发。
 */
object FeedNotifyScheduler {
    /**
     * The two distinct unique names mean cancelling the periodic job leaves a pending manual check
     * untouched.
     */
    private const val PERIODIC_WORK = "feed-check"
    private const val ONCE_WORK = "feed-check-once"

    fun isEnabled(context: Context): Boolean = FeedSettings.isEnabled(context)

    fun setEnabled(context: Context, enabled: Boolean) {
        FeedSettings.setEnabled(context, enabled)
        val wm = WorkManager.getInstance(context)
        if (enabled) {
            FeedNotifier.ensureChannel(context)
            val request = PeriodicWorkRequestBuilder<FeedCheckWorker>(
                15L,
                TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // UPDATE keeps an already registered job under this name instead of adding a second
            // one, so enabling twice still leaves a single periodic check.
            wm.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
        } else {
            wm.cancelUniqueWork(PERIODIC_WORK)
        }
    }

    /** 一次性立即检查（仅在开关开启时）。 */
    fun checkNow(context: Context) {
        if (!isEnabled(context)) return
        val request = OneTimeWorkRequestBuilder<FeedCheckWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // REPLACE cancels a manual check that is still pending or running, so rapid repeated calls
        // leave only the latest request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONCE_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
