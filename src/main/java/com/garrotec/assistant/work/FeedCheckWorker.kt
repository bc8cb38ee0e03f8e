/*
 * WorkManager job that fetches the feed and compares its newest item with the stored id: it stores
 * it on the first run, notifies and stores it when it changed, or only records the check time; a
 * failed fetch asks for a retry.
 */
package com.garrotec.assistant.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garrotec.assistant.data.BiliFeedApi
import com.garrotec.assistant.data.FeedNotifier
import com.garrotec.assistant.data.FeedSettings

/**
 * 动态检查（由 [FeedNotifyScheduler] 调度），规则同动态页的「立即检查」：
 * 首次只记下最新一条不提醒；最新一条换了 → 通知并记下；否则只更新检查时间。
 */
class FeedCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // A failed fetch returns retry before anything is read or saved, so stored state waits for
        // a later run.
        val items = BiliFeedApi.dynamics().getOrElse { return Result.retry() }
        // An empty feed counts as success and changes nothing, not even the check time.
        val latest = items.firstOrNull() ?: return Result.success()
        val lastId = FeedSettings.lastId(ctx)
        when {
            lastId.isBlank() -> FeedSettings.saveLatest(ctx, latest.id, latest.text, latest.url)
            // Only the first item is compared, so several new items between runs give one
            // notification, for the newest.
            latest.id != lastId -> {
                FeedNotifier.notifyNew(ctx, "泠鸢yousa", latest.kind == "视频", latest.text, latest.url)
                FeedSettings.saveLatest(ctx, latest.id, latest.text, latest.url)
            }
            else -> FeedSettings.touchCheckTime(ctx)
        }
        return Result.success()
    }
}
