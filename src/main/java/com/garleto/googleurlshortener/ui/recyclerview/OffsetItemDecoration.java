/*
 * Decoration base that exposes offsets by adapter position, apart from any child view.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

public abstract class OffsetItemDecoration extends RecyclerView.ItemDecoration {
    public abstract void getOffsetsForPosition(Rect outRect, int position, RecyclerView parent);
}
