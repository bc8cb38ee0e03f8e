/*
 * Renders a card showing whether the configured streamer is live, driven by a LiveViewModel whose
 * state is collected with lifecycle awareness. The UID to watch is resolved from config and
 * LiveSettings and keys the ViewModel, so a different UID gets a separate ViewModel instance.
 * Loading, Error and Ready states map to status text, a coloured dot and, outside compact mode, a
 * subtitle. Only Ready carries info, so live styling and the popularity line appear only then. A
 * side effect pushes an ongoing notification when strong notify is enabled, and buttons either
 * refresh once or open the room page.
 */
package com.garrotec.assistant.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.LiveNotifier
import com.garrotec.assistant.data.LiveSettings
import kotlinx.coroutines.launch

private val LiveRed = Color(0xFFDC2626)   // 直播中-红
private val OfflineGray = Color(0xFF9CA3AF) // 未开播-灰

/**
 * 直播状态卡。
 * 监控目标 UID 取 [LiveSettings.effectiveUid]。
 */
@Composable
fun LiveStatusCard(
    config: AppConfig,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val context = LocalContext.current
    // Keyed on config.up.uid, so while this card stays in composition the effective UID is
    // recomputed only when the config UID changes. A new value stored in LiveSettings alone is not
    // picked up until then.
    val effectiveUid = remember(config.up.uid) { LiveSettings.effectiveUid(context, config.up.uid) }
    // The key embeds the UID, so viewModel returns a distinct instance per monitored UID. The
    // factory reads livePollSeconds only when an instance is first created, so changing that value
    // alone reuses the existing ViewModel.
    val vm: LiveViewModel = viewModel(
        key = "live-$effectiveUid",
        factory = LiveViewModel.factory(effectiveUid, config.livePollSeconds)
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // info is null for both Loading and Error, so isLive is false in both and the card falls back
    // to offline colours. For example, an Error arriving after a live Ready turns the dot gray and
    // shows "状态未知".
    val info = (state as? LiveState.Ready)?.info
    val isLive = info?.isLive == true

    // 开启强通知时，推送当前直播状态
    LaunchedEffect(isLive, info?.title) {
        if (!LiveSettings.strongNotify(context)) return@LaunchedEffect
        if (info != null) {
            LiveNotifier.showOngoingStatus(context, config.up.name, info.roomId, info.isLive, info.title)
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isLive) LiveRed.copy(alpha = 0.12f)
            else MaterialTheme.colorScheme.surface
        )
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(12.dp)
                        .background(
                            color = if (isLive) LiveRed else OfflineGray,
                            shape = CircleShape
                        )
                )
                // state is a delegated property, so smart casts do not apply to it. The Ready
                // branch therefore casts explicitly, while the later when binds the value to s
                // instead.
                val statusText = when (state) {
                    LiveState.Loading -> "查询中…"
                    is LiveState.Error -> "状态未知"
                    is LiveState.Ready -> if ((state as LiveState.Ready).info.isLive) "直播中" else "未开播"
                }
                Text(
                    text = statusText,
                    modifier = Modifier.padding(start = 10.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (isLive) LiveRed else MaterialTheme.colorScheme.onSurface
                )
                if (compact) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "· 直播检测",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
            }

            // The spinner shows in both compact and full layouts, under the status row.
            if (state is LiveState.Loading) {
                Spacer(Modifier.height(10.dp))
                CircularProgressIndicator(Modifier.size(20.dp))
            }
            if (!compact) {
                Spacer(Modifier.height(10.dp))
                // A blank title falls back to the streamer name, so a Ready room with no title
                // still shows a name.
                val sub = when (val s = state) {
                    LiveState.Loading -> "正在查询直播状态…"
                    is LiveState.Error -> "查询失败：${s.message}"
                    is LiveState.Ready -> s.info.title.ifBlank { config.up.name }
                }
                Text(sub, style = MaterialTheme.typography.bodyLarge)
                if (isLive) {
                    Text(
                        text = "人气 ${info?.online ?: 0L}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // refreshOnce runs in the composition's coroutine scope, so it is cancelled if
                    // the card leaves composition.
                    OutlinedButton(onClick = { scope.launch { vm.refreshOnce() } }) {
                        Text("刷新")
                    }
                    Button(onClick = {
                        runCatching {
                            // Without Ready info, the link is built from config.up.roomId.
                            // runCatching swallows any exception from openUri, for example when no
                            // app handles the link, so the tap then does nothing.
                            val link = info?.url ?: "https://live.bilibili.com/${config.up.roomId}"
                            uriHandler.openUri(link)
                        }
                    }) {
                        Text(if (isLive) "去围观" else "去直播间")
                    }
                }
            } else {
                Spacer(Modifier.height(10.dp))
                // Uses the same link choice as the full layout. Compact mode offers only this
                // button, with no manual refresh.
                Button(onClick = {
                    runCatching {
                        val link = info?.url ?: "https://live.bilibili.com/${config.up.roomId}"
                        uriHandler.openUri(link)
                    }
                }) {
                    Text(if (isLive) "去围观" else "去直播间")
                }
            }
        }
    }
}
