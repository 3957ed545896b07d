package com.zenraro.radio;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The same spacing between the columns and rows of a grid and along its edges. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) return;
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int column = params.getSpanIndex();
        // Each column gives up the same share of the edge spacing, so all cells keep one width.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + params.getSpanSize()) * spacing / spanCount;
        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (position != RecyclerView.NO_POSITION && layoutManager.getSpanSizeLookup().getSpanGroupIndex(position, spanCount) == 0)
            outRect.top = spacing;
        outRect.bottom = spacing;
    }
}
