package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/** 更新服务器 latest.json 的内容：size 为安装包字节数，url 为下载地址。 */
@Serializable
data class UpdateInfo(
    val versionName: String = "",
    val versionCode: Int = 0,
    val size: Long = 0L,
    val notes: String = "",
    val url: String = "",
)
