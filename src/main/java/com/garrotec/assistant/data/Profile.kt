package com.garrotec.assistant.data

// 个人信息：纯本地化（SharedPreferences + 应用私有目录）。
data class Profile(
    val nickname: String = "",
    val signature: String = "",
    val avatarPath: String = "",
    val gender: String = "",   // 性别
    val region: String = ""    // 地区
)
