package com.garrotec.assistant.ui.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.Backend
import com.garrotec.assistant.data.ChatMessage
import com.garrotec.assistant.data.ChatStore
import com.garrotec.assistant.data.ForumMedia
import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.data.ProfileStore
import com.garrotec.assistant.data.SupabaseStore
import com.garrotec.assistant.data.UnreadStore
import com.garrotec.assistant.ui.AppIcons
import com.garrotec.assistant.ui.common.SectionTitle
import com.garrotec.assistant.ui.forum.MediaBlock
import com.garrotec.assistant.ui.tools.ToolsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 收件箱里的一条回复：别人在我的帖子下的评论 */
data class ReplyItem(val id: String, val author: String, val postTitle: String, val text: String)

/** 聊天用的称呼：个人资料里的昵称，没填时同论坛的默认署名 */
internal fun chatName(context: Context): String = ProfileStore.load(context).nickname.ifBlank { "匿名鸟蛋" }

/** 相册选回的图片/视频：导入到本机（云端会场的图片上传）后作为媒体消息发出；取消选择（null）什么也不做 */
internal fun onMediaPicked(context: Context, isVideo: Boolean, scope: CoroutineScope, room: String, myName: String, tick: MutableIntState, uri: Uri?) {
    if (uri == null) return
    scope.launch {
        val name = withContext(Dispatchers.IO) { ForumMedia.importOrUpload(context, uri, isVideo, SupabaseStore.chatCloud(context)) } ?: return@launch
        if (isVideo) sendVideoMessage(context, room, myName, name, tick) else sendImageMessage(context, room, myName, name, tick)
    }
}

internal fun onVideoPicked(context: Context, isVideo: Boolean, scope: CoroutineScope, room: String, myName: String, tick: MutableIntState, uri: Uri?) =
    onMediaPicked(context, isVideo, scope, room, myName, tick, uri)

/** 观鸟：工具中心 + 聊天（会场、私聊、消息） */
@Composable
fun ChatHubScreen(
    config: AppConfig,
    onConnectedTab: (Int) -> Unit,
    modifier: Modifier = Modifier,
    launchToolId: String? = null,
    onToolHandled: () -> Unit = {},
    onImmersiveChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    var half by remember { mutableIntStateOf(0) }
    var board by remember { mutableStateOf(false) }
    // 打开即算已读，底栏红点随之消失
    LaunchedEffect(Unit) { UnreadStore.markSeen(context) }
    // 外部请求打开某个工具时切回工具中心
    LaunchedEffect(launchToolId) { if (launchToolId != null) half = 0 }
    Column(modifier) {
        if (!board) {
            TabRow(selectedTabIndex = half) {
                Tab(selected = half == 0, onClick = { half = 0 }, text = { Text("工具中心") })
                Tab(selected = half == 1, onClick = { half = 1 }, text = { Text("聊天") })
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (half == 0) {
                ToolsScreen(
                    config = config,
                    onOpenTab = onConnectedTab,
                    openToolRequest = launchToolId,
                    onToolRequestHandled = onToolHandled,
                    onBoardVisibleChange = { board = it; onImmersiveChange(it) },
                )
            } else {
                ChatHalf(config)
            }
        }
    }
}

@Composable
private fun ChatHalf(config: AppConfig) {
    val context = LocalContext.current
    val myName = remember { chatName(context) }
    // 打开的会场：房间 + 标题；null = 会场列表
    var open by remember { mutableStateOf<Pair<String, String>?>(null) }
    val current = open
    if (current == null) {
        HubContent(config, myName) { room, title -> open = room to title }
    } else {
        BackHandler { open = null }
        ChatRoom(current.first, current.second, myName) { open = null }
    }
}

@Composable
private fun HubContent(config: AppConfig, myName: String, onOpen: (String, String) -> Unit) {
    val context = LocalContext.current
    val region = remember { ProfileStore.load(context).region }
    val dmList = remember { ChatStore.directChats(context) }
    val names = remember(dmList) { (dmList.map { it.name } + ForumStore.followed(context)).distinct() }
    val myPosts by produceState(emptyList<ForumPost>()) {
        value = Backend.current(context).listPosts(context).filter { it.author.equals(myName, ignoreCase = true) }
    }
    val replies = remember(myPosts) {
        myPosts.flatMap { p ->
            p.comments.filter { !it.author.equals(myName, ignoreCase = true) }
                .map { c -> ReplyItem(c.id, c.author, p.title, c.body) }
        }
    }
    val notices = remember(config) { config.notices.map { it.title to it.body } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SectionTitle("会场") }
        item { RoomRow("公开频道") { onOpen(ChatStore.ROOM_PUBLIC, "公开频道") } }
        item {
            val title = "当地互通会场 · " + region.ifBlank { "未知" }
            RoomRow(title) { onOpen(ChatStore.roomLocal(region), title) }
        }
        item { SectionTitle("私聊") }
        items(
            names.size,
            key = HubContentItemKey({ it }, names),
            contentType = HubContentItemContentType(HubContentNullContentType, names),
        ) { i -> HubContentItemContent(names, dmList, { onOpen(ChatStore.roomDirect(it), it) }, i) }
        item { SectionTitle("消息") }
        item { LikedSummaryContent(myPosts) }
        items(
            replies.size,
            key = ItemKeyByIndex({ (it as ReplyItem).id }, replies),
            contentType = ItemContentTypeByIndex(NullContentType, replies),
        ) { i -> ReplyItemContent(replies, i) }
        items(notices.size, contentType = ItemContentTypeByIndex(NullContentType, notices)) { i -> NoticeItemContent(notices, i) }
    }
}

@Composable
private fun RoomRow(title: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(title) }, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick))
}

@Composable
private fun ChatRoom(room: String, title: String, myName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick = remember { mutableIntStateOf(0) }
    val msgs by produceState(emptyList<ChatMessage>(), room, tick.intValue) {
        value = Backend.current(context).listMessages(context, room)
    }
    val listState = rememberLazyListState()
    // 最新一条在最下面，载入后滚到底
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.scrollToItem(msgs.lastIndex) }
    var input by remember { mutableStateOf("") }
    val pickImage = rememberLauncherForActivityResult(GetContent(), ImagePickedCallback(context, false, scope, room, myName, tick))
    val pickVideo = rememberLauncherForActivityResult(GetContent(), VideoPickedCallback(context, true, scope, room, myName, tick))
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                msgs.size,
                key = ChatRoomItemKey({ it.id }, msgs),
                contentType = ChatRoomItemContentType(ChatRoomNullContentType, msgs),
                itemContent = chatRoomItemContent(msgs),
            )
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImage.launch("image/*") }) { Icon(AppIcons.photo, contentDescription = "发送图片") }
            IconButton(onClick = { pickVideo.launch("video/*") }) { Icon(Icons.Filled.PlayArrow, contentDescription = "发送视频") }
            OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f), placeholder = { Text("说点什么…") })
            IconButton(onClick = {
                val text = input
                if (text.isBlank()) return@IconButton
                input = ""
                scope.launch { sendChatText(context, room, myName, text, tick) }
            }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
        }
    }
}

/** 一条消息：自己的靠右，别人的靠左；img:/vid: 媒体显示在文字下面 */
@Composable
fun MessageBubble(msg: ChatMessage) {
    val context = LocalContext.current
    // 云端读回的消息都是 mine=false，按称呼认出自己发的
    val mine = msg.mine || msg.author == remember { chatName(context) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(msg.author, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        Column(
            Modifier
                .widthIn(max = 260.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                .padding(10.dp),
        ) {
            if (msg.text.isNotBlank()) Text(msg.text, style = MaterialTheme.typography.bodyMedium)
            if (msg.media.isNotBlank()) MediaBlock(kind = msg.media.substringBefore(':'), name = msg.media.substringAfter(':'))
        }
    }
}

/** 收件箱卡片：标题 + 正文 */
@Composable
fun InfoCard(title: String, body: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
    }
}
