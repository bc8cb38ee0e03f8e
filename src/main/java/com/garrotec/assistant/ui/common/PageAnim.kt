/*
 * Lists the named page-switch animation styles, each with a lookup key and a Chinese display
 * label, which the transition containers switch on.
 */
package com.garrotec.assistant.ui.common

/**
 * 页面切换动画类型；[from] 按 key 查找（忽略大小写和首尾空白），找不到时回落到 SLIDE_FADE。
 */
enum class PageAnim(val key: String, val label: String) {
    NONE("none", "无动画"),
    CROSSFADE("crossfade", "淡入淡出"),
    SLIDE("slide", "左右滑动"),
    SLIDE_FADE("slide_fade", "滑动 + 淡入"),
    SCALE("scale", "缩放淡入"),
    VERTICAL("vertical", "上下滑入"),
    DEPTH("depth", "景深渐显");

    companion object {
        fun from(key: String?): PageAnim =
            entries.firstOrNull { it.key.equals(key?.trim(), ignoreCase = true) } ?: SLIDE_FADE
    }
}
