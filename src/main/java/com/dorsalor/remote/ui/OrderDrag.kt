/*
 * Drag-to-reorder for a list: each row's modifier records its root-space bounds, start snapshots
 * them with the key order, move turns accumulated drag into a target index, and row slides the
 * rows in between. Calls run start, move, then finish.
 */
package com.dorsalor.remote.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.zIndex

/** 可排序列表的拖动排序.
 *
 *  收集各行的落位区域, 由拖动位移判定目标位, 其余行按目标位动画让位.
 */
internal class OrderDrag {
    /**
     * Refreshed on every layout pass; comparisons only use the snapshot taken at start.
     */
    private val bounds = mutableMapOf<String, Rect>()
    private var source by mutableStateOf<String?>(null)
    private var delta by mutableFloatStateOf(0f)
    private var order: List<String> = emptyList()
    private var slots: Map<String, Rect> = emptyMap()
    private var from = -1
    private var target by mutableIntStateOf(-1)

    /** 记录开始拖动的条目与当前 key 顺序. */
    fun start(id: String, items: List<String>) {
        order = items
        // Copied so bounds recorded mid-drag don't change the comparison.
        slots = bounds.toMap()
        from = items.indexOf(id).also { target = it }
        delta = 0f
        source = id
    }

    /** 把拖动位移累加并判定新的目标位.
     *
     *  拖动中心与各行中心比较, 越过哪一行就落到那一行:
     *    向上越过前序中心则上移, 向下越过后序中心则下移.
     */
    fun move(dy: Float) {
        val origin = source?.let { slots[it] } ?: return
        delta += dy
        val center = origin.center.y + delta
        target = from
        for ((i, key) in order.withIndex()) {
            val rect = slots[key] ?: continue
            // Upward, the first earlier row whose center was reached wins, so the topmost crossed
            // row is chosen.
            if (i < from && center <= rect.center.y) { target = i; break }
            // Downward keeps the last crossed row; centers 50, 150, 250, from 0, delta 120 give
            // center 170, so target 1.
            if (i > from && center >= rect.center.y) target = i
        }
    }

    /** 结束拖动, 返回新的目标位. */
    fun finish(): Int { source = null; return target }

    /** 行的修饰: 收集落位区域, 把本行临时提到上层, 并按目标位动画让位. */
    @Composable
    fun row(id: String): Modifier {
        val idx = order.indexOf(id)
        val origin = source?.let { slots[it] }
        val shift = when {
            origin == null || id == source -> 0f
            // Rows from from+1 to target slide up by the top-edge gap, filling the vacated slot.
            idx > from && idx <= target -> origin.top - (slots[order[from + 1]]?.top ?: origin.top)
            // Rows from target to from-1 slide down by the matching bottom-edge gap.
            idx < from && idx >= target -> origin.bottom - (slots[order[from - 1]]?.bottom ?: origin.bottom)
            else -> 0f
        }
        val live by animateFloatAsState(shift, tween(110), label = "行让位")
        return Modifier
            .onGloballyPositioned { coords ->
                bounds[id] = Rect(coords.positionInRoot(), Size(coords.size.width.toFloat(), coords.size.height.toFloat()))
            }
            .zIndex(if (source == id) 1f else 0f)
            .graphicsLayer {
                // The dragged row follows the raw delta; the others use the animated shift.
                translationY = when {
                    source == null -> 0f
                    source == id -> delta
                    else -> live
                }
            }
    }
}
