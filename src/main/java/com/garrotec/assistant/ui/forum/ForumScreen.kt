/*
 * Builds the forum screen: a filterable post list, a full post view, a composer dialog and a user
 * search dialog. ForumScreen owns the shared state (a refresh counter, the post being viewed,
 * liked ids and the chosen topic) and passes it down. Any change is reported by incrementing
 * refresh, which reruns one LaunchedEffect that reloads posts, bookmarks and cloud likes and swaps
 * the open post for its fresh copy. While a post is open, ForumScreen returns early and draws only
 * ForumDetail. Media picked in the composer flows through importMedia, which stores the file and
 * inserts a marker at the cursor.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garrotec.assistant.data.Backend
import com.garrotec.assistant.data.CloudProfile
import com.garrotec.assistant.data.ForumMedia
import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.data.Profile
import com.garrotec.assistant.data.ProfileStore
import com.garrotec.assistant.data.SupabaseAuth
import com.garrotec.assistant.data.SupabaseStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 话题标签：正文或标题里的 #话题 或 #话题#。 */
private val TOPIC_TAG = Regex("#([^#\\s]+)#?")

/**
 * Collects tag names from the title and then the body, in order and keeping duplicates. The
 * newline between them lets \s end a tag that closes the title: title "#a" with body "b" gives
 * ["a"], where joining them directly would give ["ab"]. "x #cats# and #dogs" gives ["cats",
 * "dogs"], because the closing # is optional.
 */
private fun topicsOf(p: ForumPost): List<String> =
    TOPIC_TAG.findAll(p.title + "\n" + p.body).map { it.groupValues[1] }.toList()

/** 许愿（论坛）：帖子列表 + 筛选 + 话题 + 发帖 + 详情。 */
@Composable
fun ForumScreen(modifier: Modifier = Modifier, onDetailVisibleChange: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Incrementing this counter is the single reload signal: it reruns the LaunchedEffect below
    // and re-keys the profile, admin and followed reads.
    val refresh = remember { mutableIntStateOf(0) }
    // The post shown in full; a non-null value switches the whole screen to ForumDetail.
    val detailTarget = remember { mutableStateOf<ForumPost?>(null) }
    val likedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The chosen topic under the TOPIC filter; null means every post that carries any topic.
    val topic = remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf(ForumFilter.ALL) }
    var posts by remember { mutableStateOf<List<ForumPost>>(emptyList()) }
    var bookmarks by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showComposer by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    // Keyed on refresh, so the profile is read again after any change; the next line falls back to
    // a fixed nickname when it is blank.
    val profile = remember(refresh.intValue) { ProfileStore.load(context) }
    val defaultName = profile.nickname.ifBlank { "匿名鸟蛋" }
    // Admin rights come from either the cloud profile or the local admin flag; they decide whether
    // cards show the feature button.
    val admin = remember(refresh.intValue) { CloudProfile.isAdmin(context) || ForumStore.adminMode(context) }
    val followed = remember(refresh.intValue) { ForumStore.followed(context) }
    // Declared above the early return for the detail view, so this and the other state above stay
    // remembered while a post is open.
    val listState = rememberLazyListState()
    // One-shot flag set on publish; the reload effect clears it and jumps the list to the top.
    val toTop = remember { mutableStateOf(false) }

    // refresh 变化时重读帖子、收藏与云端已赞；打开着的详情换成新读到的那一帖
    LaunchedEffect(refresh.intValue) {
        // Runs on first composition and on each refresh change; a key change cancels this
        // coroutine and starts a new one.
        posts = Backend.current(context).listPosts(context)
        bookmarks = ForumStore.bookmarks(context)
        // Liked ids are fetched only in cloud forum mode; otherwise likedIds keeps whatever it
        // already held.
        if (SupabaseStore.forumCloud(context)) likedIds.value = likedPostIds(context)
        // Swaps the open post for its freshly loaded copy so new comments appear; if the post is
        // no longer in the list, the value becomes null and the detail closes.
        detailTarget.value = detailTarget.value?.let { d -> posts.firstOrNull { it.id == d.id } }
        // 发帖后回到列表顶部，新帖在最上面（下次测量时生效，不按旧首帖的 key 保持位置）
        if (toTop.value) { toTop.value = false; listState.requestScrollToItem(0) }
    }
    // Keyed on the boolean, so the callback fires only when the detail opens or closes, not when
    // it switches to a refreshed copy.
    LaunchedEffect(detailTarget.value != null) { onDetailVisibleChange(detailTarget.value != null) }

    val detail = detailTarget.value
    if (detail != null) {
        // Registered only while a post is open, so back closes the detail instead of leaving the
        // screen.
        BackHandler { detailTarget.value = null }
        ForumDetail(detail, modifier, scope, defaultName, refresh, detailTarget)
        // Early return: the list, the composer and the search dialog are not composed while the
        // detail is shown.
        return
    }

    // Recomputed only when posts change; distinct keeps first-seen order, which becomes the chip
    // order.
    val topics = remember(posts) { posts.flatMap { topicsOf(it) }.distinct() }
    // Filtering reruns on each recomposition over the posts already loaded; nothing here calls the
    // backend.
    val shown = when (filter) {
        ForumFilter.ALL -> posts
        // Matches the author name against the followed set read from ForumStore.
        ForumFilter.FOLLOWING -> posts.filter { it.author in followed }
        // A blank profile region yields an empty list, since no post can match it.
        ForumFilter.LOCAL -> posts.filter { profile.region.isNotBlank() && it.region == profile.region }
        ForumFilter.FEATURED -> posts.filter { it.featured }
        ForumFilter.TOPIC -> posts.filter { p ->
            val t = topicsOf(p)
            // With no topic chosen, any post with at least one tag passes; otherwise the chosen
            // tag must be among the post's tags.
            topic.value?.let { it in t } ?: t.isNotEmpty()
        }
    }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                    // One chip per ForumFilter entry in declaration order; tapping one sets
                    // filter, which reruns the when above.
                    ForumFilter.entries.forEach { f -> TopicChip(f.label, filter == f) { filter = f } }
                }
                IconButton(onClick = { showSearch = true }) { Icon(Icons.Filled.Search, contentDescription = "搜索用户") }
            }
            // The topic row appears only under the TOPIC filter, with a leading item for all
            // topics before the tag chips.
            if (filter == ForumFilter.TOPIC) {
                LazyRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    item { AllTopicsItem(topic) }
                    items(
                        topics.size,
                        key = TopicItemsKeyAt({ it }, topics),
                        contentType = TopicItemsContentTypeAt(TopicItemsDefaultContentType, topics),
                    ) { i -> TopicChipItem(topics, i, topic) }
                }
            }
            // 底部留出 发帖 按钮的位置，最后一张卡片的按钮不被挡住
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = 88.dp)) {
                // Item keys come from post ids, so ids must be unique within shown or LazyColumn
                // throws; every item receives the same refresh counter, detailTarget and likedIds
                // as this screen.
                items(
                    shown.size,
                    key = ForumItemsKeyAt({ it.id }, shown),
                    contentType = ForumItemsContentTypeAt(ForumItemsDefaultContentType, shown),
                ) { i -> ForumPostItem(shown, i, context, {}, bookmarks, refresh, detailTarget, scope, admin, likedIds, followed) }
            }
        }
        // Drawn after the Column in the Box, so it sits above the list; tapping it only sets
        // showComposer.
        FloatingActionButton(
            onClick = { showComposer = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) { Icon(Icons.Filled.Edit, contentDescription = "发帖") }
    }

    if (showComposer) {
        // Remembered inside the if, so the draft and title are dropped whenever the composer
        // closes, and each opening starts empty.
        val editor = remember { RichEditorState() }
        val title = remember { mutableStateOf("") }
        // Both pickers are registered only while the composer is shown; a cancelled pick delivers
        // null, which importMedia ignores.
        val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
            importMedia(context, scope, editor, it, isVideo = false)
        }
        val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
            importMedia(context, scope, editor, it, isVideo = true)
        }
        Dialog(
            onDismissRequest = { showComposer = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize()) {
                // onPublished closes the dialog, sets toTop and increments refresh, so the reload
                // effect fetches the new post and scrolls to the top.
                ForumComposerDialogContent(
                    onDismiss = { showComposer = false },
                    context = context,
                    scope = scope,
                    author = defaultName,
                    onPublished = {
                        showComposer = false
                        toTop.value = true
                        refresh.intValue += 1
                    },
                    editor = editor,
                    profile = profile,
                    title = title,
                    defaultName = defaultName,
                    pickImage = pickImage,
                    pickVideo = pickVideo,
                )
            }
        }
    }
    // The search dialog holds its own state and closes by resetting showSearch.
    if (showSearch) UserSearchDialog { showSearch = false }
}

/** 把选中的图片/视频复制进 App（云端帖的图片上传），再在光标处插入 [[img:名]] / [[vid:名]]。 */
private fun importMedia(context: Context, scope: CoroutineScope, editor: RichEditorState, uri: Uri?, isVideo: Boolean) {
    // A null Uri, as from a cancelled picker, does nothing.
    if (uri == null) return
    scope.launch {
        // The copy or upload runs on the IO dispatcher and is told whether cloud forum mode is on.
        // A null name ends the coroutine with nothing inserted. Otherwise, back on the scope's
        // dispatcher, a video named clip.mp4 becomes [[vid:clip.mp4]] at the cursor.
        val name = withContext(Dispatchers.IO) { ForumMedia.importOrUpload(context, uri, isVideo, SupabaseStore.forumCloud(context)) } ?: return@launch
        editor.insert(if (isVideo) "[[vid:$name]]" else "[[img:$name]]")
    }
}

/** 云端发帖：成功才回调 onPublished，失败提示。 */
internal suspend fun publishToCloud(
    title: String,
    body: String,
    author: String,
    context: Context,
    profile: Profile,
    onPublished: () -> Unit,
) {
    // addPost reports success as a Boolean; on false the toast is shown and onPublished is not
    // called, so the caller's close-and-reload step is skipped.
    val ok = Backend.current(context).addPost(context, title, body, author, profile.region)
    if (ok) onPublished()
    else Toast.makeText(context, "发布失败，请稍后重试", Toast.LENGTH_SHORT).show()
}

/**
 * Fixed icon and label pieces; the close icon carries a content description so screen readers have
 * a label for it.
 */
@Composable
fun composerCloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = "关闭")
}

@Composable
fun composerPublishLabel() {
    Text("发布")
}

@Composable
fun composerTitleLabel() {
    Text("标题")
}

/** 编辑器按钮行右侧：插入图片 / 视频。 */
@Composable
fun RowScope.ForumComposerToolbar(
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    pickVideo: ManagedActivityResultLauncher<String, Uri?>,
) {
    // Each button opens the system content picker filtered by MIME type; the picked Uri goes to
    // the launcher's own callback, which for the launchers built in ForumScreen is importMedia.
    EditorToolButton(label = "图片", onClick = { pickImage.launch("image/*") })
    EditorToolButton(label = "视频", onClick = { pickVideo.launch("video/*") })
}

/** 可选中的小标签（筛选 / 话题）。 */
@Composable
fun TopicChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // End padding spaces the chips out in a row; selection is controlled entirely by the caller.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.padding(end = 6.dp),
    )
}

/**
 * Formats as month-day hour:minute in the default time zone, with no year: a timestamp at 14:07 on
 * 5 March gives 03-05 14:07. A new formatter is built on each call.
 */
private fun timeText(millis: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(millis))

/** 帖子卡片：作者/地区/时间、标题、正文预览、赞、评论、收藏，管理员可加精。 */
@Composable
fun PostCard(
    post: ForumPost,
    onLike: () -> Unit,
    onOpen: () -> Unit,
    onComment: () -> Unit,
    onChanged: () -> Unit,
    liked: Boolean = post.liked,
    followed: Boolean = false,
    bookmarked: Boolean = false,
    bookmarkClick: () -> Unit = {},
    admin: Boolean = false,
    onFeature: () -> Unit = {},
) {
    // Used only by the follow toggle below.
    val context = LocalContext.current
    // The whole card opens the post; the buttons inside handle their own clicks, so tapping one
    // does not also open the post.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable(onClick = onOpen),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(post.author, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    // Blank parts are dropped before joining: an empty region gives just the time,
                    // otherwise the result is region · time.
                    Text(
                        listOf(post.region, timeText(post.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                if (post.featured) Text("精品", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                // 关注 / 取消关注作者，随后交给 onChanged 刷新；followed 由列表按 ForumStore 给出，同作者的卡片一致
                TextButton(onClick = {
                    ForumStore.toggleFollow(context, post.author)
                    onChanged()
                }) { Text(if (followed) "已关注" else "关注") }
            }
            if (post.title.isNotBlank()) {
                Text(post.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // The preview is capped at 180dp and clipped, so a long body or embedded media cannot
            // stretch the card; the detail view shows the body uncapped.
            RichPostBodyRich(post.rich, post.body, Modifier.heightIn(max = 180.dp).clipToBounds())
            Row(verticalAlignment = Alignment.CenterVertically) {
                val pad = PaddingValues(horizontal = 8.dp)
                // liked defaults to post.liked, but the caller can pass its own value; the count
                // beside it is post.likes as loaded and does not change with liked.
                TextButton(onClick = onLike, contentPadding = pad) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (liked) "已赞" else "赞",
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("${post.likes}")
                }
                TextButton(onClick = onComment, contentPadding = pad) { Text("评论 ${post.comments.size}") }
                TextButton(onClick = bookmarkClick, contentPadding = pad) { Text(if (bookmarked) "已收藏" else "收藏") }
                // Only admins see the feature toggle; its label follows post.featured.
                if (admin) TextButton(onClick = onFeature, contentPadding = pad) { Text(if (post.featured) "取消精品" else "加精") }
            }
        }
    }
}

/** 帖子详情：全文、评论、评论框；举报与删除（本人）。 */
@Composable
private fun ForumDetail(
    post: ForumPost,
    modifier: Modifier,
    scope: CoroutineScope,
    defaultName: String,
    refresh: MutableIntState,
    detailTarget: MutableState<ForumPost?>,
) {
    val context = LocalContext.current
    val comment = remember { mutableStateOf("") }
    val showReport = remember { mutableStateOf(false) }
    val reportDone = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    // Any change made here increments the shared refresh counter; ForumScreen then reloads and
    // replaces detailTarget with the fresh post, or closes the detail if the post is gone.
    val onChanged = { refresh.intValue += 1 }
    // The post counts as mine when its author equals the local display name, or when it has a
    // non-blank authorUid equal to the signed-in uid; only then is Delete offered.
    val mine = post.author == defaultName ||
        (post.authorUid.isNotBlank() && post.authorUid == SupabaseAuth.uid(context))
    Column(modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { detailTarget.value = null }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(post.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) gives the scrolling content the height that is left, which keeps the comment
        // input pinned at the bottom.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            // Header, body, actions and the comment count form a single lazy item ahead of the
            // comments.
            item {
                Text(
                    listOf(post.author, post.region, timeText(post.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                RichPostBodyRich(post.rich, post.body)
                Row {
                    TextButton(onClick = { showReport.value = true }) { Text("举报") }
                    if (mine) TextButton(onClick = { confirmDelete.value = true }) { Text("删除") }
                }
                HorizontalDivider()
                Text("评论 ${post.comments.size}", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
            }
            // Comments are keyed by id, so ids must be unique within a post.
            items(post.comments, key = { it.id }) { c ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text(c.author, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    Text(c.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = comment.value,
                onValueChange = { comment.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("写评论") },
            )
            // The text is trimmed and blank input is ignored; the field is cleared before the
            // coroutine starts, while the captured text goes to AddCommentAction along with
            // onChanged.
            TextButton(onClick = {
                val text = comment.value.trim()
                if (text.isBlank()) return@TextButton
                comment.value = ""
                scope.launch(block = AddCommentAction(context, post, defaultName, text, onChanged))
            }) { Text("发送") }
        }
    }
    // The dialog's own button only closes it; the reason list receives showReport and reportDone
    // for the rest of the report flow.
    if (showReport.value) {
        AlertDialog(
            onDismissRequest = { showReport.value = false },
            confirmButton = { TextButton(onClick = { showReport.value = false }) { Text("取消") } },
            title = { Text("举报") },
            text = { ReasonListContent(listOf("广告", "不友善", "其他"), showReport, scope, context, post, reportDone) },
        )
    }
    // The flag is cleared first so the dialog closes at once; the delete then runs in
    // ForumScreen's scope, so it is not cancelled if the detail closes meanwhile, and onChanged
    // triggers the reload.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { deletePostAndNotify(context, post, onChanged) }
                }) { Text("删除") }
            },
            dismissButton = { ConfirmDeleteDismissButton(confirmDelete) },
            title = { Text("删除这条帖子？") },
        )
    }
}

/** 按昵称搜用户，列出（昵称, uid）。 */
@Composable
private fun UserSearchDialog(onDismiss: () -> Unit) {
    // This scope belongs to the dialog, so a search in flight is cancelled when it closes; query
    // and results also start empty on each opening.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { scope.launch { results = searchUsers(context, query.trim()) } }) { Text("搜索") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("搜索用户") },
        text = {
            Column {
                OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true, label = { Text("昵称") })
                // Each search replaces the whole result list; each pair prints as the name, two
                // spaces, then the uid.
                results.forEach { (name, uid) -> Text("$name  $uid", modifier = Modifier.padding(top = 6.dp)) }
            }
        },
    )
}
