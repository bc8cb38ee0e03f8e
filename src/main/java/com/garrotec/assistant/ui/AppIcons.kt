/*
 * Defines monochrome vector icons on a 24 by 24 viewport. Each icon is built on first access and
 * then reused. Most icons parse fixed SVG path strings. The pinwheel instead generates its path
 * text: it rotates one petal's points about the viewport centre and formats each copy into its own
 * closed path. Two icons take their path data from separate path holders and fill it with the
 * even-odd rule.
 */
package com.garrotec.assistant.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.ui.traced.BirdSketchPath
import com.garrotec.assistant.ui.traced.CloverPath
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

object AppIcons {

    /** 双音符 · 实心 */
    val musicNotesDouble: ImageVector by lazy {
        // The icon is 24 dp square over a 24-unit viewport, so one path unit maps to one dp.
        ImageVector.Builder("MusicNotesDouble", 24.dp, 24.dp, 24f, 24f).apply {
            // Each note head is an ellipse of radii 3 by 2.2, drawn as two half arcs starting from
            // its left edge.
            addPath(addPathNodes("M3.7,18 a3,2.2 0 1 0 6,0 a3,2.2 0 1 0 -6,0 z"), fill = SolidColor(Color.Black))
            addPath(addPathNodes("M13.3,16 a3,2.2 0 1 0 6,0 a3,2.2 0 1 0 -6,0 z"), fill = SolidColor(Color.Black))
            addPath(addPathNodes("M8.2,5 h1.6 V18 h-1.6 z"), fill = SolidColor(Color.Black))
            addPath(addPathNodes("M17.6,3 h1.6 V16 h-1.6 z"), fill = SolidColor(Color.Black))
            // The beam is a slanted quadrilateral joining the tops of both stems, 2.6 units thick
            // at each end.
            addPath(addPathNodes("M8.2,5 L19.2,3 L19.2,5.6 L8.2,7.6 z"), fill = SolidColor(Color.Black))
        }.build()
    }

    /** 照片 · 实心 */
    val photo: ImageVector by lazy {
        ImageVector.Builder("Photo", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                addPathNodes("M21 19V5c0-1.1-.9-2-2-2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2zM8.5 13.5l2.5 3.01L14.5 12l4.5 6H5l3.5-4.5z"),
                fill = SolidColor(Color.Black)
            )
        }.build()
    }

    /**
     * 纸风车 · 五瓣版
     * 同一片花瓣绕中心旋转 0/72/.../288 共 5 次。
     */
    val petalPinwheel: ImageVector by lazy {
        ImageVector.Builder("PetalPinwheel", 24.dp, 24.dp, 24f, 24f).apply {
            // Five copies of the same petal are drawn at 0, 72, 144, 216 and 288 degrees, each as
            // its own filled path.
            repeat(5) { i ->
                val angleDeg = i * 72f
                val rot = rotateAboutCenter(angleDeg)
                val d = buildPath(petalSegments, rot)
                addPath(addPathNodes(d), fill = SolidColor(Color.Black))
            }
        }.build()
    }

    /** 蛋 · 实心 */
    val egg: ImageVector by lazy {
        ImageVector.Builder("Egg", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                addPathNodes("M12,4.7 C13.9,4.8 17.4,9.3 17.4,14.0 C17.4,18.0 15.0,20.6 12,20.6 C9.0,20.6 6.6,18.0 6.6,14.0 C6.6,9.3 10.1,4.8 12,4.7 Z"),
                fill = SolidColor(Color.Black)
            )
        }.build()
    }

    /** 手机 · 实心（奇偶填充挖出屏幕与按键） */
    val phone: ImageVector by lazy {
        ImageVector.Builder("Phone", 24.dp, 24.dp, 24f, 24f).apply {
            // Even-odd filling turns the inner rounded screen and the small button circle into
            // holes in the body.
            addPath(
                addPathNodes("M9.2,2.5 L14.8,2.5 A2.2,2.2 0 0 1 17,4.7 L17,19.3 A2.2,2.2 0 0 1 14.8,21.5 L9.2,21.5 A2.2,2.2 0 0 1 7,19.3 L7,4.7 A2.2,2.2 0 0 1 9.2,2.5 Z M9.5,5.3 L14.5,5.3 A0.7,0.7 0 0 1 15.2,6.0 L15.2,17.1 A0.7,0.7 0 0 1 14.5,17.8 L9.5,17.8 A0.7,0.7 0 0 1 8.8,17.1 L8.8,6.0 A0.7,0.7 0 0 1 9.5,5.3 Z M11.2,19.7 a0.8,0.8 0 1 0 1.6,0 a0.8,0.8 0 1 0 -1.6,0 z"),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(Color.Black)
            )
        }.build()
    }

    /** 鸟 · 轮廓剪影 */
    val birdSketch: ImageVector by lazy {
        ImageVector.Builder("BirdSketch", 24.dp, 24.dp, 24f, 24f).apply {
            // Even-odd filling leaves empty any region that the supplied subpaths enclose an even
            // number of times.
            addPath(
                addPathNodes(BirdSketchPath.data),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(Color.Black)
            )
        }.build()
    }

    /** 花 · 交叉四叶草 */
    val crossClover: ImageVector by lazy {
        ImageVector.Builder("CrossClover", 24.dp, 24.dp, 24f, 24f).apply {
            // The same even-odd rule applies here, so nested subpaths of the clover data become
            // cut-outs.
            addPath(
                addPathNodes(CloverPath.data),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(Color.Black)
            )
        }.build()
    }

    // ============================================================
    // —— 内部：花瓣几何定义 ——
    // ============================================================

    /** 单片花瓣的轮廓（命令 + 绝对坐标），旋转后得到其余花瓣。" " 为 Q 的终点。 */
    private val petalSegments: List<Pair<String, Pair<Float, Float>>> = listOf(
        "M" to (10.4f to 9.0f),
        "L" to (8.6f to 4.6f),
        "Q" to (8.1f to 3.4f),
        " " to (9.4f to 3.5f),
        "L" to (15.6f to 2.9f),
        "Q" to (16.9f to 2.8f),
        " " to (16.4f to 4.0f),
        "L" to (13.6f to 9.0f),
    )

    // ============================================================
    // —— 内部：路径拼接算法 ——
    // ============================================================

    /** 将各段坐标经 transform 变换后拼成 path 字符串，末尾闭合。 */
    private fun buildPath(
        segments: List<Pair<String, Pair<Float, Float>>>,
        transform: (Float, Float) -> Pair<Float, Float>
    ): String {
        val sb = StringBuilder()
        for ((cmd, pair) in segments) {
            val (rx, ry) = pair
            val (ax, ay) = transform(rx, ry)
            // Locale.US keeps the decimal separator a dot; a comma-decimal locale would print
            // 10,400 and break the path parser. For angle 0, the first segment appends
            // "M10.400,9.000 ". The blank command used for a Q end point only adds an extra space
            // before its coordinates.
            sb.append(cmd).append(String.format(Locale.US, "%.3f,%.3f ", ax, ay))
        }
        // Z closes each petal back to its first point, so the filled region is sealed.
        sb.append("Z")
        return sb.toString()
    }

    /** 绕视口中心 (12,12) 旋转。 */
    private fun rotateAboutCenter(degrees: Float): (Float, Float) -> Pair<Float, Float> {
        val r = Math.toRadians(degrees.toDouble())
        val cos = cos(r).toFloat()
        val sin = sin(r).toFloat()
        // The centre (12, 12) is the middle of the 24-unit viewport, so rotated petals stay inside
        // the icon.
        val cx = 12f; val cy = 12f
        // The lambda reuses the sine and cosine computed once per angle. At 72 degrees, the point
        // (10.4, 9.0) has offset (-1.6, -3.0) and maps to about (14.359, 9.551).
        return { x, y ->
            val dx = x - cx
            val dy = y - cy
            (cx + dx * cos - dy * sin) to (cy + dx * sin + dy * cos)
        }
    }

    // ============================================================
    // —— 星星 ——
    // ============================================================

    /** 空心星：描边（24 视口） */
    val starOutline: ImageVector by lazy {
        // The star is stroked 1.9 units wide with round joins, so its ten corners are softened
        // rather than drawn as sharp miters.
        ImageVector.Builder("star_outline", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                addPathNodes("M12 3.1 L14.29 9.14 L20.75 9.46 L15.71 13.51 L17.41 19.74 L12 16.2 L6.59 19.74 L8.29 13.51 L3.25 9.46 L9.71 9.14 Z"),
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f, strokeLineJoin = StrokeJoin.Round
            )
        }.build()
    }

    /** 实心星：与空心星同一轮廓，改为填充 */
    val starSolid: ImageVector by lazy {
        // The path string is identical to the outline star, so swapping the two icons keeps the
        // shape in the same place.
        ImageVector.Builder("star_solid", 24.dp, 24.dp, 24f, 24f).apply {
            addPath(
                addPathNodes("M12 3.1 L14.29 9.14 L20.75 9.46 L15.71 13.51 L17.41 19.74 L12 16.2 L6.59 19.74 L8.29 13.51 L3.25 9.46 L9.71 9.14 Z"),
                fill = SolidColor(Color.Black)
            )
        }.build()
    }
}
