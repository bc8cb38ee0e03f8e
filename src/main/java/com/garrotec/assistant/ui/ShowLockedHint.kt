/*
 * Dismisses the current snackbar first so the hint appears at once instead of queueing.
 */
package com.garrotec.assistant.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showLockedHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar("前面的区域以后再来探索吧")
}
