// Stands in for RendererRecyclerViewAdapter 2.5 ViewState: what a recycled row held, put back when its item shows again
package com.github.vivchar.rendererrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;

public interface ViewState<VH extends RecyclerView.ViewHolder> {
    void restore(VH holder);
}
