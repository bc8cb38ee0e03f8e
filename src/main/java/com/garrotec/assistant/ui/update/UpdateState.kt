/*
 * Models the in-app update flow as idle, downloading with done/total progress, ready to install,
 * or failed.
 */
package com.garrotec.assistant.ui.update

/** 应用内更新的状态（供检查/下载/安装各步共享）。 */
internal sealed interface UpdateState {
    data object Idle : UpdateState

    /** 已下载完成，等待用户确认安装。 */
    data object ReadyToInstall : UpdateState

    data class Downloading(val done: Long, val total: Long) : UpdateState

    data class Failed(val message: String) : UpdateState
}
