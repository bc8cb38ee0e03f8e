/*
 * Builds the home tab: a header with the creator's avatar, name and follower text, the live status
 * card, a countdown to the nearest anniversary, official links, and a one-time popup when a stream
 * is live. Profile data comes from HomeViewModel's state, and the anniversary is computed from
 * config.events. A separate LiveViewModel polls the live state that drives the popup. A local
 * dismissed flag suppresses the popup once the user has acted on it.
 */
package com.garrotec.assistant.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.LiveSettings
import com.garrotec.assistant.ui.common.LinkRow
import com.garrotec.assistant.ui.common.SectionTitle
import com.garrotec.assistant.ui.live.LiveState
import com.garrotec.assistant.ui.live.LiveStatusCard
import com.garrotec.assistant.ui.live.LiveViewModel
import com.garrotec.assistant.ui.tools.nextOccurrenceOf
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
fun HomeScreen(config: AppConfig, modifier: Modifier = Modifier) {
    // The key is fixed, so the same feed ViewModel instance is reused for this screen within its
    // ViewModelStore.
    val feedViewModel: HomeViewModel = viewModel(key = "home-feed", factory = HomeViewModel.factory(config.up.uid))
    val feed by feedViewModel.state.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // Held with remember rather than saved state, so it lasts only while this composable stays in
    // composition.
    var liveCardDismissed by remember { mutableStateOf(false) }
    // 距离最近的纪念日
    val nextEvent = remember(config.events) {
        val today = LocalDate.now()
        // Events for which nextOccurrenceOf returns null are dropped; an empty result makes
        // nextEvent null and hides the countdown card.
        config.events.mapNotNull { event ->
            val next = nextOccurrenceOf(event.date, today) ?: return@mapNotNull null
            // The triple holds the event, its next date and the whole days until it; a next date
            // five days after today gives 5.
            Triple(event, next, ChronoUnit.DAYS.between(today, next))
        }.minByOrNull { it.second }
    }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank avatar URL is treated like a missing card, so the placeholder circle is
            // shown instead.
            val faceUrl = feed.card?.avatarUrl?.takeIf { it.isNotBlank() }
            if (faceUrl != null) {
                AsyncImage(
                    model = faceUrl,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    Modifier
                        .size(56.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The placeholder shows the first character of the configured name on the
                    // primary colour.
                    Text(
                        config.up.name.take(1),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
            }
            Column(Modifier.padding(start = 14.dp)) {
                // Prefers the fetched name and falls back to the configured one when the card is
                // absent or its name is blank.
                val displayName = feed.card?.name?.takeIf { it.isNotBlank() } ?: config.up.name
                Text(
                    displayName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // With no card loaded, the follower count is replaced by a disclaimer line.
                Text(
                    feed.card?.let { "粉丝 ${it.fansText}" } ?: "非官方粉丝工具 · 内容来自公开渠道",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        LiveStatusCard(config, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), true)

        // Only the first triple entry (the title) and the third (the day count) are displayed.
        if (nextEvent != null) {
            Card(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("距离「${nextEvent.first.title}」还有", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${nextEvent.third} 天",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
            }
        }

        SectionTitle("官方直达")
        // Adds one row per configured official link, in list order.
        config.up.official.forEach { LinkRow(it) }

        Spacer(Modifier.height(24.dp))
    }

    // Remembered per configured uid, so a change saved in LiveSettings is picked up only when that
    // uid changes or this composable re-enters composition.
    val liveUid = remember(config.up.uid) { LiveSettings.effectiveUid(context, config.up.uid) }
    // Keying by uid gives each effective uid its own ViewModel, so switching uid does not reuse
    // another uid's polling state.
    val liveViewModel: LiveViewModel = viewModel(
        key = "live-$liveUid",
        factory = LiveViewModel.factory(liveUid, config.livePollSeconds),
    )
    val liveState by liveViewModel.state.collectAsStateWithLifecycle()
    // Loading or error states yield null, which keeps the popup hidden.
    val liveNow = (liveState as? LiveState.Ready)?.info

    // 开播提醒弹窗，关掉后不再显示
    if (!liveCardDismissed && LiveSettings.homePopup(context) && liveNow != null && liveNow.isLive) {
        // The dialog opens in its own window, so placing it after the Column does not affect the
        // scrolling layout.
        AlertDialog(
            onDismissRequest = { liveCardDismissed = true },
            confirmButton = {
                TextButton(onClick = {
                    liveCardDismissed = true
                    runCatching {
                        // A blank stream URL falls back to a room URL built from config.up.roomId.
                        // runCatching swallows a failure to open it, and the dialog stays
                        // dismissed either way.
                        uriHandler.openUri(liveNow.url.ifBlank { "https://live.bilibili.com/${config.up.roomId}" })
                    }
                }) { Text("去围观") }
            },
            dismissButton = {
                TextButton(onClick = { liveCardDismissed = true }) { Text("知道了") }
            },
            title = { Text("${config.up.name} 开播了") },
            text = { Text(liveNow.title.ifBlank { "点「去围观」进入直播间" }) },
        )
    }
}
