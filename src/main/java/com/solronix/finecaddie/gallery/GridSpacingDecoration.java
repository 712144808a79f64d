/*
 * Adds spacing around the items of a three-column grid so that outer edges and gaps between
 * columns come out equal; only the first row gets a top margin.
 */
package com.solronix.finecaddie.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int halfSpacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(rect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)view.getLayoutParams();

        // 첫 줄(3 열)의 아이템만 위쪽 여백을 가짐
        if (position < 3) {
            rect.top = spacing;
        }

        rect.bottom = spacing;
        int spansIdx = lp.getSpanIndex();
        // Example: spacing 10 gives halfSpacing 5, so the columns get left/right offsets of 10/5,
        // 5/5 and 5/10 and each inner gap is 5+5=10, matching the outer edge. Odd spacing such as
        // 7 gives inner gaps of 3+3=6.
        if (spansIdx == 0) {
            rect.left = spacing;
            rect.right = halfSpacing;
        } else if (spansIdx == 1) {
            rect.left = halfSpacing;
            rect.right = halfSpacing;
        } else if (spansIdx == 2) {
            rect.left = halfSpacing;
            rect.right = spacing;
        }
    }
}
