/*
 * Shows a hint line and then one clickable row per report reason, and turns a tap into a report
 * submitted in the background. Two shared MutableState values carry the outcome. showReport is
 * cleared at once to close the dialog. reportDone later receives the chosen reason on success or
 * an empty string on failure. The network call runs in the scope passed in by the caller, so it is
 * tied to that scope and not to this composable.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.CloudProfile
import com.garrotec.assistant.data.ForumPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 举报理由列表：点某条理由 → 关闭举报弹窗并提交 post.id + 该理由。 */
@Composable
internal fun ReasonListContent(
    reasons: List<String>,
    showReport: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    post: ForumPost,
    reportDone: MutableState<String>,
) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "请选择原因，管理员会尽快处理。",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            // With an empty reasons list, only the hint and the spacer appear and there is nothing
            // to tap.
            for (r in reasons) {
                Text(
                    text = r,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // Cleared before the launch, so the dialog closes while the report is
                            // still pending.
                            showReport.value = false
                            scope.launch {
                                val ok = CloudProfile.report(context, post.id, r)
                                // For example, if report returns true, the tapped reason is
                                // stored; if it returns false, an empty string is stored.
                                reportDone.value = if (ok) r else ""
                                Toast.makeText(
                                    context,
                                    if (ok) "已提交举报" else "提交失败，请稍后重试",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                        .padding(vertical = 10.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
}
