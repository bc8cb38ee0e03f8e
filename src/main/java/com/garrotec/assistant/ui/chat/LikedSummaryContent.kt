/*
 * Shows one card that sums likes over myPosts and counts the posts. An empty list shows zero for
 * both.
 */
package com.garrotec.assistant.ui.chat

import androidx.compose.runtime.Composable

import com.garrotec.assistant.data.ForumPost

@Composable
internal fun LikedSummaryContent(
    myPosts: List<ForumPost>,
) {
        InfoCard(
            title = "共收到 ${myPosts.sumOf { it.likes }} 个赞",
            body = "来自你发的 ${myPosts.size} 条帖子",
        )
}
