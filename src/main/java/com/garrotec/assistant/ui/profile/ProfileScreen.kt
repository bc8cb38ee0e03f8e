/*
 * Builds the profile and settings page. The profile is loaded from ProfileStore and reloaded
 * whenever the store's listener fires, so the edit dialogs only write to the store and the header
 * follows from the reload. While a subPage name is set, the function draws that sub screen with
 * back handling and returns early, so the settings column and dialogs are not composed. Dialog
 * visibility is held in remembered flags, several of which go to ProfileSettingRows, and the
 * matching dialogs at the end are shown when a flag is true. The account, cloud and feedback
 * sections each keep their own state and coroutine scope.
 */
package com.garrotec.assistant.ui.profile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.AuthEvents
import com.garrotec.assistant.data.CloudProfile
import com.garrotec.assistant.data.EmailCheck
import com.garrotec.assistant.data.ProfileStore
import com.garrotec.assistant.data.SupabaseApi
import com.garrotec.assistant.data.SupabaseAuth
import com.garrotec.assistant.data.SupabaseStore
import com.garrotec.assistant.data.UiSettings
import com.garrotec.assistant.ui.about.AboutScreen
import com.garrotec.assistant.ui.common.PageAnim
import com.garrotec.assistant.ui.common.SectionTitle
import com.garrotec.assistant.ui.common.swipeBack
import com.garrotec.assistant.ui.community.CommunityScreen
import com.garrotec.assistant.ui.home.HomeScreen
import kotlinx.coroutines.launch
import java.io.File

/** 「鸟蛋」页：个人资料、账号、云端、反馈、界面偏好，以及主页 / 社区 / 关于的入口。 */
@Composable
fun ProfileScreen(config: AppConfig, onOpenLiveMonitor: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf(ProfileStore.load(context)) }
    // 资料一改就重读：本页的编辑，以及登录后同步写下的云端昵称
    DisposableEffect(context) {
        // listen returns an unsubscribe function, which onDispose calls. Keying on context
        // re-registers the listener if the context changes.
        val stop = ProfileStore.listen(context) { profile.value = ProfileStore.load(context) }
        onDispose { stop() }
    }
    // These MutableState holders go to ProfileSettingRows as objects, not values. Setting one
    // there shows the matching dialog further down in this function.
    val editingNickname = remember { mutableStateOf(false) }
    val genderDraft = remember { mutableStateOf("") }
    val editingGender = remember { mutableStateOf(false) }
    val showRegionPicker = remember { mutableStateOf(false) }
    val editingSignature = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    // Shared by the avatar picker and the nickname dialog, which both overwrite it. Every instance
    // of it shows below the profile rows.
    var profileMsg by remember { mutableStateOf<String?>(null) }
    var pickingAnim by remember { mutableStateOf(false) }
    // Starts from the stored preference, with config.pageAnim passed as the fallback to
    // effectivePageAnim.
    var pageAnim by remember { mutableStateOf(UiSettings.effectivePageAnim(context, config.pageAnim)) }
    var gestureNav by remember { mutableStateOf(UiSettings.gestureNav(context)) }
    // 主页 / 社区 / 关于 在本页内打开，返回键或左缘右滑回到设置
    var subPage by remember { mutableStateOf<String?>(null) }

    // GetContent gives a null uri when the picker is cancelled, and then nothing changes. A
    // successful save clears any earlier message.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            profileMsg = if (ProfileStore.saveAvatar(context, uri)) null else "头像保存失败"
        }
    }

    // Copied to a local val so the null check smart-casts it for the title and the when below.
    val open = subPage
    if (open != null) {
        // The BackHandler exists only while a sub page is open. Back then closes the sub page
        // instead of leaving this screen.
        BackHandler { subPage = null }
        Column(modifier.fillMaxSize().swipeBack(onBack = { subPage = null })) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { subPage = null }) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
                Text(open, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // subPage is only ever set to one of three names, so any value other than 主页 or 社区
            // shows the About screen.
            when (open) {
                "主页" -> HomeScreen(config, Modifier.weight(1f))
                "社区" -> CommunityScreen(config, Modifier.weight(1f))
                else -> AboutScreen(Modifier.weight(1f))
            }
        }
        // The early return skips the settings column and every dialog below while a sub page is
        // shown.
        return
    }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank path shows a plain primary-coloured circle in place of the avatar.
            val path = profile.value.avatarPath
            if (path.isNotBlank()) {
                // Memory caching is off, so the image is decoded from the file on each load
                // instead of reusing a bitmap cached under the same path.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(File(path)).memoryCachePolicy(CachePolicy.DISABLED).build(),
                    contentDescription = "头像",
                    modifier = Modifier.size(56.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.size(56.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(profile.value.nickname.ifBlank { "未设置名称" }, style = MaterialTheme.typography.titleMedium)
                Row {
                    TextButton(onClick = { pickAvatar.launch("image/*") }) { Text("更换头像") }
                    if (path.isNotBlank()) {
                        // No local state changes here. The image goes away only when the store
                        // listener reloads profile with a blank path.
                        TextButton(onClick = {
                            ProfileStore.clearAvatar(context)
                        }) { Text("移除头像") }
                    }
                }
            }
        }

        SectionTitle("个人资料")
        ProfileSettingRows(profile, editingNickname, genderDraft, editingGender, showRegionPicker, editingSignature)
        profileMsg?.let { Text(it, Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.bodySmall) }
        TextButton(onClick = { showClearConfirm.value = true }, modifier = Modifier.padding(horizontal = 8.dp)) {
            Text("清空本机资料", color = MaterialTheme.colorScheme.error)
        }

        SectionTitle("账号")
        AccountSection()

        SectionTitle("云端（Supabase）")
        CloudSection()

        SectionTitle("意见反馈")
        FeedbackSection()

        SectionTitle("界面")
        // The shown label comes from PageAnim.from(pageAnim), so it follows the local state that
        // the picker dialog updates.
        SettingRow(
            icon = Icons.Filled.Settings,
            title = "页面动画",
            value = PageAnim.from(pageAnim).label,
            onClick = { pickingAnim = true },
        )
        HorizontalDivider()
        // The preference is written before the local flag, so the switch reflects the saved value.
        SwitchRow("左缘右滑返回", gestureNav, Modifier.padding(horizontal = 20.dp)) {
            UiSettings.setGestureNav(context, it)
            gestureNav = it
        }

        SectionTitle("更多")
        // Opening the live monitor is left to the caller, unlike the three entries below, which
        // open inside this page through subPage.
        OutlinedButton(onClick = onOpenLiveMonitor, modifier = Modifier.padding(horizontal = 20.dp)) { Text("直播监听") }
        SettingRow(icon = Icons.Filled.Home, title = "主页", value = config.up.name, onClick = { subPage = "主页" })
        HorizontalDivider()
        SettingRow(icon = Icons.Filled.Favorite, title = "社区", value = "入口与群聊", onClick = { subPage = "社区" })
        HorizontalDivider()
        SettingRow(icon = Icons.Filled.Info, title = "关于", value = "版本与更新", onClick = { subPage = "关于" })
        Spacer(Modifier.height(24.dp))
    }

    // Saves the name locally and clears any old message first. Only a logged-in user gets a cloud
    // rename, where a null result means success and becomes "云端昵称已更新", while any other string is
    // shown as the failure reason.
    if (editingNickname.value) {
        TextEditDialog("名称", profile.value.nickname, onDismiss = { editingNickname.value = false }) { name ->
            editingNickname.value = false
            ProfileStore.setNickname(context, name)
            profileMsg = null
            // 已登录时昵称同步到云端，结果（失败原因）显示在资料下方
            if (SupabaseAuth.isLoggedIn(context)) scope.launch {
                profileMsg = CloudProfile.rename(context, name) ?: "云端昵称已更新"
            }
        }
    }
    // Tapping a row or a radio button only changes genderDraft. The draft is written on 保存, and
    // cancelling or dismissing discards it.
    if (editingGender.value) {
        AlertDialog(
            onDismissRequest = { editingGender.value = false },
            title = { Text("性别") },
            text = {
                Column {
                    listOf("男", "女", "保密").forEach { g ->
                        Row(
                            Modifier.fillMaxWidth().clickable { genderDraft.value = g },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = genderDraft.value == g, onClick = { genderDraft.value = g })
                            Text(g)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    ProfileStore.setGender(context, genderDraft.value)
                    editingGender.value = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editingGender.value = false }) { Text("取消") } },
        )
    }
    // The region picker starts from the current profile region and writes to the store only on
    // confirm.
    if (showRegionPicker.value) {
        RegionPickerDialog(
            initial = profile.value.region,
            onDismiss = { showRegionPicker.value = false },
            onConfirm = {
                ProfileStore.setRegion(context, it)
                showRegionPicker.value = false
            },
        )
    }
    // Saves the signature, then closes. The header picks up the change through the store listener.
    if (editingSignature.value) {
        TextEditDialog("签名", profile.value.signature, onDismiss = { editingSignature.value = false }) {
            ProfileStore.setSignature(context, it)
            editingSignature.value = false
        }
    }
    // Clearing happens only on the 清空 button. Cancel and outside tap only reset the flag.
    if (showClearConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirm.value = false },
            title = { Text("清空本机资料？") },
            text = { Text("名称、性别、地区、签名和头像都会从这台手机上删除。") },
            confirmButton = {
                TextButton(onClick = {
                    ProfileStore.clear(context)
                    showClearConfirm.value = false
                }) { Text("清空") }
            },
            dismissButton = { ClearConfirmDismissButton(showClearConfirm) },
        )
    }
    // A row tap persists the choice, updates the local key and closes, all in one step. The single
    // button only closes without saving.
    if (pickingAnim) {
        AlertDialog(
            onDismissRequest = { pickingAnim = false },
            title = { Text("页面动画") },
            text = {
                Column {
                    PageAnim.entries.forEach { a ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                UiSettings.setPageAnim(context, a.key)
                                pageAnim = a.key
                                pickingAnim = false
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the radio button does not take its own taps, and
                            // the whole row handles the selection.
                            RadioButton(selected = PageAnim.from(pageAnim) == a, onClick = null)
                            Text(a.label)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickingAnim = false }) { Text("取消") } },
        )
    }
}

/** 一行设置：图标、标题、当前值，点按整行触发 [onClick]。 */
@Composable
fun SettingRow(icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    // The title takes all the free width, and the current value stays on one line at the right
    // edge.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            maxLines = 1,
        )
    }
}

/** 整行可点的开关。 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row one toggle target. The Switch gets a null onCheckedChange, so
    // it only displays the state and a tap is not handled twice.
    Row(
        modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * draft takes initial only on first composition. Callers compose this dialog only while their flag
 * is true, so each opening starts fresh from initial. onSave does not close the dialog, so callers
 * reset their own flag.
 */
@Composable
private fun TextEditDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var draft by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = draft, onValueChange = { draft = it }, label = { Text(title) }) },
        confirmButton = { TextButton(onClick = { onSave(draft) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 邮箱账号：注册 / 登录 / 退出；登录后把游客身份下的内容归到新账号。 */
@Composable
private fun AccountSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any auth event bumps the version, which recomputes loggedIn. Without it, the remembered
    // value would stay as it was on first composition.
    val authVersion by AuthEvents.version.collectAsState()
    val loggedIn = remember(authVersion) { SupabaseAuth.isLoggedIn(context) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(Modifier.padding(horizontal = 20.dp)) {
        if (loggedIn) {
            Text("已登录：${SupabaseAuth.email(context)} · UID ${SupabaseAuth.shortUid(context)}")
            // busy disables the button during sign-out and is cleared once signOut returns.
            OutlinedButton(enabled = !busy, onClick = {
                busy = true
                scope.launch {
                    SupabaseAuth.signOut(context)
                    busy = false
                    message = "已退出登录"
                }
            }) { Text("退出登录") }
        } else {
            // Guests may have no short UID yet, and a blank one shows just "游客（未登录）".
            val uid = SupabaseAuth.shortUid(context)
            Text(if (uid.isBlank()) "游客（未登录）" else "游客 · UID $uid")
            OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("邮箱") }, singleLine = true)
            OutlinedTextField(
                value = password, onValueChange = { password = it }, label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Row {
                // Both buttons share one handler. A non-empty EmailCheck hint is shown and stops
                // the request before any network call, and only the email is trimmed, not the
                // password.
                listOf("登录", "注册").forEach { action ->
                    Button(enabled = !busy, modifier = Modifier.padding(end = 8.dp), onClick = {
                        val hint = EmailCheck.hint(email)
                        if (hint.isNotEmpty()) message = hint else scope.launch {
                            busy = true
                            val result = if (action == "登录") SupabaseAuth.signInWithEmail(context, email.trim(), password)
                                else SupabaseAuth.signUpWithEmail(context, email.trim(), password)
                            // On success, guest content is claimed for the new account before the
                            // success message is built. Failure shows the exception message.
                            message = result.fold(
                                onSuccess = {
                                    SupabaseAuth.claimGuestContent(context)
                                    "${action}成功：$it"
                                },
                                onFailure = { "${action}失败：${it.message}" },
                            )
                            // busy is set and cleared inside the coroutine, so a double tap before
                            // it starts can launch two requests.
                            busy = false
                        }
                    }) { Text(action) }
                }
            }
        }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Supabase 项目地址与 anon key：测试连接、保存、清除，论坛 / 聊天云同步开关。 */
@Composable
private fun CloudSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields start from the stored values and can be edited freely. Nothing is stored until 保存
    // is pressed.
    var url by remember { mutableStateOf(SupabaseStore.url(context)) }
    var key by remember { mutableStateOf(SupabaseStore.anonKey(context)) }
    var syncForum by remember { mutableStateOf(SupabaseStore.syncForum(context)) }
    var syncChat by remember { mutableStateOf(SupabaseStore.syncChat(context)) }
    var configured by remember { mutableStateOf(SupabaseStore.isConfigured(context)) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(Modifier.padding(horizontal = 20.dp)) {
        Text(if (configured) "已配置" else "未配置", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("项目 URL") }, singleLine = true)
        OutlinedTextField(value = key, onValueChange = { key = it }, label = { Text("anon key") }, singleLine = true)
        Row {
            TextButton(onClick = {
                message = "测试中…"
                scope.launch {
                    // The test uses the values currently in the fields, which may not be saved
                    // yet, and any failure becomes a "连接失败" message.
                    message = SupabaseApi.test(context, url, key).getOrElse { "连接失败：${it.message}" }
                }
            }) { Text("测试连接") }
            // After saving, the fields are re-read from the store, so they show exactly what was
            // stored rather than what was typed.
            TextButton(onClick = {
                SupabaseStore.set(context, url, key)
                url = SupabaseStore.url(context)
                key = SupabaseStore.anonKey(context)
                configured = SupabaseStore.isConfigured(context)
                message = "已保存"
            }) { Text("保存") }
            // Clearing re-reads every field, including both sync switches, so the page matches the
            // store's state after the clear.
            TextButton(onClick = {
                SupabaseStore.clear(context)
                url = SupabaseStore.url(context)
                key = SupabaseStore.anonKey(context)
                syncForum = SupabaseStore.syncForum(context)
                syncChat = SupabaseStore.syncChat(context)
                configured = SupabaseStore.isConfigured(context)
                message = "已清除"
            }) { Text("清除") }
        }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Each switch writes to the store first, then updates its local value.
        SwitchRow("论坛云同步", syncForum) { SupabaseStore.setSyncForum(context, it); syncForum = it }
        SwitchRow("聊天云同步", syncChat) { SupabaseStore.setSyncChat(context, it); syncChat = it }
    }
}

@Composable
private fun FeedbackSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(horizontal = 20.dp)) {
        OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("想说的话") })
        // The button is enabled only for non-blank text. The text is trimmed before sending, and
        // the field is emptied only after a successful send, so a failure keeps the draft.
        TextButton(enabled = text.isNotBlank(), onClick = {
            scope.launch {
                message = if (CloudProfile.sendFeedback(context, text.trim())) { text = ""; "已发送，谢谢反馈" } else "发送失败，请检查云端配置"
            }
        }) { Text("发送反馈") }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
