// Stands in for RendererRecyclerViewAdapter 2.5 binder.ViewFinder: finds the views of one row
package com.github.vivchar.rendererrecyclerviewadapter.binder;

import android.view.View;

public class ViewFinder {
    private final View rootView;

    public ViewFinder(View rootView) {
        this.rootView = rootView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V find(int id) {
        return (V) rootView.findViewById(id);
    }

    public View getRootView() {
        return rootView;
    }
}
