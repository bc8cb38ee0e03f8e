/*
 * Shows a bold title above a dimmed explanation, both centred in whatever space the caller's
 * modifier allows.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** 「后续再做」的占位页：居中的标题 + 说明 */
@Composable
fun PlaceholderPage(title: String, text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size or padding wraps the 32dp inner padding;
    // fillMaxSize with centred arrangement places the pair in the middle of the page.
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Alpha 0.6 on onSurface dims the explanation against the title; textAlign centres every
        // wrapped line, not just the block.
        Text(text, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}
