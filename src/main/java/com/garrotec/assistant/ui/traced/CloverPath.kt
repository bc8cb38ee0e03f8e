/*
 * Supplies path commands as a compile-time constant, inlined wherever used.
 */
package com.garrotec.assistant.ui.traced

/** 交叉四叶草的路径数据（24×24）。原描图不在代码里，这里是占位：一个实心菱形。 */
object CloverPath {
    const val data = "M12,2 L22,12 L12,22 L2,12 Z"
}
