/*
 * Picks the screen for the current tab page and wires its callbacks into state held by the caller.
 * Shared MutableState holders carry events both ways: the forum reports detail visibility, the
 * chat hub reports the connected tab and immersive mode and clears tool requests, and the profile
 * screen asks for the live tool. Any page value not matched falls through to the profile screen.
 */
package com.garrotec.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

import com.garrotec.assistant.ui.chat.ChatHubScreen
import com.garrotec.assistant.ui.music.MusicSearchScreen
import com.garrotec.assistant.ui.profile.ProfileScreen

@Composable
fun MainScreenContent(
    page: Int,
    contentModifier: Modifier,
    config: com.garrotec.assistant.data.AppConfig,
    forumRefresh: MutableIntState,
    forumDetailOpen: MutableState<Boolean>,
    selected: MutableIntState,
    toolRequest: MutableState<String?>,
    immersive: MutableState<Boolean>,
) {
    when (page) {
        // Changing forumRefresh's value recreates the forum screen, discarding its remembered
        // state.
        Tabs.XUYUAN -> key(forumRefresh.intValue) {
            com.garrotec.assistant.ui.forum.ForumScreen(
                modifier = contentModifier,
                onDetailVisibleChange = { forumDetailOpen.value = it },
            )
        }
        Tabs.WENYING -> MusicSearchScreen(modifier = contentModifier)
        Tabs.GUANNIAO -> ChatHubScreen(
            config = config,
            onConnectedTab = { selected.intValue = it },
            modifier = contentModifier,
            launchToolId = toolRequest.value,
            onToolHandled = { toolRequest.value = null },
            onImmersiveChange = { immersive.value = it },
        )
        else -> ProfileScreen(
            config = config,
            onOpenLiveMonitor = {
                toolRequest.value = "live"
                selected.intValue = Tabs.GUANNIAO
            },
            modifier = contentModifier,
        )
    }
}
