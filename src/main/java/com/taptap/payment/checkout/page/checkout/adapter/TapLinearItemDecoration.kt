/*
 * Adds thin dividers to a RecyclerView of the adapter's rows. getItemOffsets leaves a gap below or
 * to the right of every child. onDraw fills that gap with a full-width line only when the layout
 * manager is a vertical LinearLayoutManager, and it skips the view-all row.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.utils.DensityUtils

/**
 * [RecyclerView] 垂直 [LinearLayoutManager] 分隔线
 */
class TapLinearItemDecoration(private val color: Int) : RecyclerView.ItemDecoration() {

    /**
     * 分隔线宽度
     */
    private val dividerWidthPx: Int =
        DensityUtils.dpToPx(0.5f).toInt()

    /**
     * 分隔线样式
     */
    private val dividerPaint: Paint by lazy {
        Paint().apply {
            // The qualified this is needed because inside apply, a plain `color` refers to the
            // Paint's own colour.
            color = this@TapLinearItemDecoration.color
        }
    }

    /**
     * The gap width is 0.5dp truncated to whole pixels: at density 1.0 that gives 0px, and at
     * density 3.0, 1.5 becomes 1px.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        if (isVerticalOrientation(parent)) {
            outRect.bottom = dividerWidthPx
        } else {
            // Horizontal or non-linear layouts still get a right-side gap, but onDraw paints
            // nothing in them.
            outRect.right = dividerWidthPx
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (isVerticalOrientation(parent)) {
            drawVertical(c, parent, state)
        }
    }

    /**
     * 绘制垂直方向分隔线
     */
    private fun drawVertical(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        // The line spans the whole RecyclerView width and ignores padding.
        val left = 0
        val right = parent.width
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // View-all rows still have the gap from getItemOffsets, so they end in a blank strip
            // instead of a line.
            if (parent.getChildViewHolder(child).itemViewType == PaymentMethodAdapter.TYPE_PAYMENT_VIEW_ALL_CHANNEL) {
                continue
            }
            // Each line fills the reserved gap directly below the child's bottom edge.
            val top = child.bottom.toFloat()
            val bottom: Float = (child.bottom + dividerWidthPx).toFloat()
            c.drawRect(left.toFloat(), top, right.toFloat(), bottom, dividerPaint)
        }
    }

    /**
     * 判断 [RecyclerView] 是否垂直
     */
    private fun isVerticalOrientation(parent: RecyclerView): Boolean {
        // 获取 LayoutManager 并判断 RecyclerView 方向是否垂直
        val layoutManager = parent.layoutManager
        // GridLayoutManager is a subclass of LinearLayoutManager, so it passes this check too.
        if (layoutManager is LinearLayoutManager) {
            return layoutManager.orientation == LinearLayoutManager.VERTICAL
        }
        return false
    }
}
