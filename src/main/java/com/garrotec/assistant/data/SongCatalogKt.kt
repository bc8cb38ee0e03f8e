@file:JvmName("SongCatalogKt")

package com.garrotec.assistant.data

/** 制作信息行的固定顺序。 */
private val CREDIT_ORDER = listOf(
    "", "", "", "", "", "", "", "",
    "", "", "",
)
