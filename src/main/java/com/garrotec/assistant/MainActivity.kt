package com.garrotec.assistant

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.garrotec.assistant.data.AuthEvents
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.LiveOpen
import com.garrotec.assistant.data.UiSettings
import com.garrotec.assistant.data.UpdateInfo
import com.garrotec.assistant.ui.AppIcons
import com.garrotec.assistant.ui.MainScreenContent
import com.garrotec.assistant.ui.Tabs
import com.garrotec.assistant.ui.common.AnimatedTabContent
import com.garrotec.assistant.ui.common.PageAnim
import com.garrotec.assistant.ui.ensureSessionResult
import com.garrotec.assistant.ui.fetchUpdateInfo
import com.garrotec.assistant.ui.hasUnreadMessages
import com.garrotec.assistant.ui.showLockedHint
import com.garrotec.assistant.ui.syncProfile
import com.garrotec.assistant.ui.theme.GarroTecTheme
import com.garrotec.assistant.ui.update.UpdateAvailableDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 主界面：底部五个 Tab（许愿 / 问影 / 快捷 / 观鸟 / 鸟蛋），通知带来的 open_tool / open_live_room 在这里处理。 */
class MainActivity : ComponentActivity() {
    private val selected = mutableIntStateOf(Tabs.XUYUAN)
    private val toolRequest = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContent { GarroTecTheme { MainScaffold(selected, toolRequest) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra("open_tool")?.let {
            toolRequest.value = it
            selected.intValue = Tabs.GUANNIAO
        }
        val roomId = intent.getLongExtra("open_live_room", 0L)
        if (roomId > 0) LiveOpen.open(this, roomId)
    }
}

private class TabItem(val index: Int, val label: String, val icon: ImageVector)

@Composable
private fun MainScaffold(selected: MutableIntState, toolRequest: MutableState<String?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val config = remember { ConfigLoader.load(context) }
    val snackbar = remember { SnackbarHostState() }
    val forumRefresh = remember { mutableIntStateOf(0) }
    val forumDetailOpen = remember { mutableStateOf(false) }
    val immersive = remember { mutableStateOf(false) }
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    val unread = remember { mutableStateOf(false) }
    val authVersion by AuthEvents.version.collectAsState()

    LaunchedEffect(Unit) {
        update.value = withContext(Dispatchers.IO) { fetchUpdateInfo(context) }
    }
    // Runs at start and again after each sign-in, sign-up or sign-out.
    LaunchedEffect(authVersion) {
        withContext(Dispatchers.IO) {
            ensureSessionResult(context)
            syncProfile(context)
        }
    }
    LaunchedEffect(selected.intValue) {
        unread.value = withContext(Dispatchers.IO) { runCatching { hasUnreadMessages(context) }.getOrDefault(false) }
    }

    val tabs = remember {
        listOf(
            TabItem(Tabs.XUYUAN, "许愿", AppIcons.starOutline),
            TabItem(Tabs.WENYING, "问影", AppIcons.musicNotesDouble),
            TabItem(Tabs.QUICK, "快捷", AppIcons.crossClover),
            TabItem(Tabs.GUANNIAO, "观鸟", AppIcons.birdSketch),
            TabItem(Tabs.NIAODAN, "鸟蛋", AppIcons.egg),
        )
    }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (!immersive.value && !forumDetailOpen.value) {
                NavigationBar {
                    tabs.forEach { tab ->
                        // 观鸟开着时不亮红点：那时已算看过；红点也报给读屏
                        val badged = tab.index == Tabs.GUANNIAO && unread.value && selected.intValue != Tabs.GUANNIAO
                        NavigationBarItem(
                            modifier = if (badged) Modifier.semantics { stateDescription = "有未读消息" } else Modifier,
                            selected = selected.intValue == tab.index,
                            onClick = {
                                when {
                                    tab.index == Tabs.QUICK -> scope.launch { showLockedHint(snackbar) }
                                    tab.index == Tabs.XUYUAN && selected.intValue == Tabs.XUYUAN -> forumRefresh.intValue++
                                    else -> selected.intValue = tab.index
                                }
                            },
                            icon = {
                                if (badged) {
                                    BadgedBox(badge = { Badge() }) { Icon(tab.icon, contentDescription = null) }
                                } else {
                                    Icon(tab.icon, contentDescription = null)
                                }
                            },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { innerPadding ->
        val style = PageAnim.from(UiSettings.effectivePageAnim(context, config.pageAnim))
        AnimatedTabContent(index = selected.intValue, style = style) { page ->
            MainScreenContent(
                page = page,
                contentModifier = Modifier.padding(innerPadding),
                config = config,
                forumRefresh = forumRefresh,
                forumDetailOpen = forumDetailOpen,
                selected = selected,
                toolRequest = toolRequest,
                immersive = immersive,
            )
        }
    }
    update.value?.let { info -> UpdateAvailableDialog(context, info) { update.value = null } }
}
