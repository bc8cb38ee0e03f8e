/*
 * Shows the images in config.gallery as a two-column grid of square, cropped thumbnails with
 * one-line titles, plus a full-screen viewer. One remembered state holds the tapped item. Setting
 * it opens the Dialog at the end, and dismissing or tapping the black backdrop sets it back to
 * null. Rows are built in a plain for loop rather than a lazy list, so every thumbnail is composed
 * at once and scrolling is left to the host page.
 */
package com.garrotec.assistant.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.LinkItem

/** 图库：config.gallery 里的图片，两列缩略图（普通 Column，宿主页面滚动）；点一张全屏看大图，点任意处关闭。 */
@Composable
fun GalleryContent(config: AppConfig) {
    // Null means no viewer is open. A thumbnail tap stores its item here, which makes the Dialog
    // below appear on the next recomposition.
    val shown = remember { mutableStateOf<LinkItem?>(null) }
    // An empty gallery shows only this placeholder, and the loop below then runs zero times.
    if (config.gallery.isEmpty()) {
        Text("还没有图片", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
    // chunked(2) pairs the images in order. For example, 5 images give rows of sizes [2, 2, 1], so
    // only the last row can be short.
    for (row in config.gallery.chunked(2)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (img in row) {
                // Every cell gets weight 1f, so two cells split the row width equally, minus the
                // 12.dp gap.
                Column(Modifier.weight(1f).clickable { shown.value = img }) {
                    AsyncImage(
                        model = img.url,
                        contentDescription = img.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(img.title, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // A lone last image gets an equal-weight empty spacer beside it. For example, 3 images
            // give a second row holding one thumbnail at half width instead of one stretched
            // across the whole row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    // The state value is copied into a local val so the null check smart-casts it for big.url and
    // big.title.
    val big = shown.value
    if (big != null) {
        // Turning off usePlatformDefaultWidth lets the dialog take the full screen width instead
        // of the platform's narrower dialog width.
        Dialog(onDismissRequest = { shown.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The whole black box is clickable, so a tap anywhere, including on the image, closes
            // the viewer. ContentScale.Fit shows the entire image without cropping.
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { shown.value = null }, contentAlignment = Alignment.Center) {
                AsyncImage(model = big.url, contentDescription = "大图：${big.title}", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
