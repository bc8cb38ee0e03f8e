package com.garrotec.assistant.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 账号变动（注册 / 登录 / 退出）的计数器，监听方据此重新读取账号。 */
object AuthEvents {
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    fun bump() = _version.update { it + 1 }
}
