/*
 * Builds the full-screen post composer: a top bar with close, heading and publish button, then a
 * scrolling body with a title field, the rich-text editor with its media toolbar, and two hint
 * lines. Publishing reads the caller's title state and editor. It is skipped when both are blank.
 * PostThrottle is checked before anything is sent. In cloud mode, reported by
 * SupabaseStore.forumCloud, publishToCloud runs in the caller's coroutine scope; otherwise the
 * post is saved through ForumStore and onPublished fires at once. The editor, title state and the
 * image and video launchers all come from the caller.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.data.Profile
import com.garrotec.assistant.data.PostThrottle
import com.garrotec.assistant.data.SupabaseStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 发帖对话框内容：富文本编辑器 + 发布 / 关闭。
 */
@Composable
internal fun ForumComposerDialogContent(
    onDismiss: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    author: String,
    onPublished: () -> Unit,
    editor: RichEditorState,
    profile: Profile,
    title: MutableState<String>,
    defaultName: String,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    pickVideo: ManagedActivityResultLauncher<String, Uri?>,
) = Column(
        Modifier
            .fillMaxSize()) {
            // 标题 + 右上角发布
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Close only calls onDismiss; nothing here clears the title or editor content,
                // since both live in the caller's state.
                IconButton(onClick = onDismiss) { composerCloseIcon() }
                Text(
                    "发帖",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The steps run in a fixed order: blank check, throttle check, throttle mark, then
                // publish. The mark happens before either publish path runs, so a cloud post
                // counts toward the throttle even before its coroutine finishes.
                TextButton(
                    onClick = {
                        if (title.value.isBlank() && editor.plainText.isBlank()) return@TextButton
                        val block = PostThrottle.check(context)
                        if (block != null) {
                            // PostThrottle.check returns a non-null message when posting is
                            // blocked, and that message is shown as the toast text.
                            Toast.makeText(context, block, Toast.LENGTH_SHORT).show()
                            return@TextButton
                        }
                        PostThrottle.mark(context)
                        val plain = editor.plainText
                        val rich = editor.richJson()
                        if (SupabaseStore.forumCloud(context)) {
                            // The cloud path sends only plain text, while the rich JSON built
                            // above reaches only the local store. onPublished is handed to
                            // publishToCloud instead of being called here.
                            scope.launch {
                                publishToCloud(title.value, plain, author, context, profile, onPublished)
                            }
                        } else {
                            // The local path stores the title, plain text, author, profile region
                            // and rich JSON synchronously, then notifies the caller right away.
                            ForumStore.add(context, title.value, plain, author, profile.region, rich)
                            onPublished()
                        }
                    },
                ) { composerPublishLabel() }
            }
            HorizontalDivider()

            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                // take(40) trims on every edit, so pasting 50 characters keeps only the first 40.
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { composerTitleLabel() },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // The toolbar goes into the editor's content slot, so its image and video buttons
                // use the launchers registered by the caller.
                RichEditorBody(
                    state = editor,
                    modifier = Modifier
                        .fillMaxWidth(),
                    content = {
                        ForumComposerToolbar(pickImage = pickImage, pickVideo = pickVideo)
                    },
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "点 B / I / U 后直接输入即为该样式；选中文字再点则套用到选中内容",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(14.dp))
                // defaultName is only displayed here; the post itself is published under the
                // separate author argument.
                Text(
                    "将以「$defaultName」发布（在鸟蛋 → 个人资料里可修改）",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
