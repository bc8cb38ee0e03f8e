/*
 * Exposes one compile-time constant string of vector path commands.
 */
package com.garrotec.assistant.ui.traced

/** 鸟剪影的路径数据（24×24）。原描图不在代码里，这里是占位：一个实心圆。 */
object BirdSketchPath {
    const val data = "M12,3 A9,9 0 1 1 11.99,3 Z"
}
