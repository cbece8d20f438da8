// Stands in for RendererRecyclerViewAdapter 2.5 binder.ViewBinder: renders items of one class from a layout
package com.github.vivchar.rendererrecyclerviewadapter.binder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.github.vivchar.rendererrecyclerviewadapter.ViewHolder;
import com.github.vivchar.rendererrecyclerviewadapter.ViewModel;
import com.github.vivchar.rendererrecyclerviewadapter.ViewStateProvider;

import java.util.List;

public class ViewBinder<M extends ViewModel> {
    public interface Binder<M> {
        void bindView(M model, ViewFinder finder, List<Object> payloads);
    }

    private final int layoutID;
    private final Class<M> type;
    private final Binder<M> binder;
    private final ViewStateProvider<M, ViewHolder> viewStateProvider;

    /** viewStateProvider may be null: then the rows keep no state when recycled. */
    public ViewBinder(int layoutID, Class<M> type, Binder<M> binder, ViewStateProvider<M, ViewHolder> viewStateProvider) {
        this.layoutID = layoutID;
        this.type = type;
        this.binder = binder;
        this.viewStateProvider = viewStateProvider;
    }

    public Class<M> getType() {
        return type;
    }

    public ViewStateProvider<M, ViewHolder> getViewStateProvider() {
        return viewStateProvider;
    }

    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false));
    }

    public void bindView(M model, ViewHolder holder, List<Object> payloads) {
        binder.bindView(model, holder.getViewFinder(), payloads);
    }
}
