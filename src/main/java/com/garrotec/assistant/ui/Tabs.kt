package com.garrotec.assistant.ui

/** 底部导航索引常量 */
object Tabs {
    /**
     * Indices start at 0; changing the tab order means renumbering these.
     */
    const val XUYUAN = 0   // 许愿
    const val WENYING = 1  // 问影
    const val QUICK = 2    // 快捷
    const val GUANNIAO = 3 // 观鸟
    const val NIAODAN = 4  // 鸟蛋
}
