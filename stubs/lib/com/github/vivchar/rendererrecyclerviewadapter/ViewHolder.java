// Stands in for RendererRecyclerViewAdapter 2.5 ViewHolder: a row view with its ViewFinder and the item bound to it
package com.github.vivchar.rendererrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewFinder;

public class ViewHolder extends RecyclerView.ViewHolder {
    private final ViewFinder viewFinder;
    ViewModel item;

    public ViewHolder(View itemView) {
        super(itemView);
        viewFinder = new ViewFinder(itemView);
    }

    public ViewFinder getViewFinder() {
        return viewFinder;
    }
}
