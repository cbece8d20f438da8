// Stands in for RendererRecyclerViewAdapter 2.5 ViewStateProvider: saves a row's ViewState, keyed per item
package com.github.vivchar.rendererrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;

public interface ViewStateProvider<M extends ViewModel, VH extends RecyclerView.ViewHolder> {
    ViewState<VH> createViewState(VH holder);

    int createViewStateID(M model);
}
