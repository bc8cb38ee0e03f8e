/*
 * Builds the row content for a platform option button: the label, then the hint when it is not
 * blank. The hint is drawn smaller and at half opacity. PlatformOptionLabel applies the returned
 * lambda to its own RowScope.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun optionLabel(option: PlatformOption): @Composable RowScope.() -> Unit = {
    Text(option.label, style = MaterialTheme.typography.bodyLarge)
    if (option.hint.isNotBlank()) {
        // The 8 dp gap exists only when a hint follows.
        Spacer(Modifier.width(8.dp))
        Text(
            option.hint, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        )
    }
}

/** 平台选项按钮的文字：平台名 + 提示 */
@Composable
fun RowScope.PlatformOptionLabel(option: PlatformOption) = optionLabel(option)(this)
