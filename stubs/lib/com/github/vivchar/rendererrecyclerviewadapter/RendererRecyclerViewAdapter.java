// Stands in for RendererRecyclerViewAdapter 2.5: a RecyclerView adapter that renders each item with the ViewBinder of its class
package com.github.vivchar.rendererrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewBinder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class RendererRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final List<ViewBinder> binders = new ArrayList<>();
    private final List<ViewModel> items = new ArrayList<>();
    private final SparseArray<ViewState> viewStates = new SparseArray<>();

    public void registerRenderer(ViewBinder<?> binder) {
        binders.add(binder);
    }

    public void setItems(List<? extends ViewModel> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The view type is the index of the binder registered for the item's class. */
    @Override
    public int getItemViewType(int position) {
        Class<?> type = items.get(position).getClass();
        for (int i = 0; i < binders.size(); i++) {
            if (binders.get(i).getType() == type) return i;
        }
        throw new IllegalStateException("No ViewBinder registered for " + type.getName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binders.get(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    /** Binds the item, then puts back, once, the state its row had when it was last recycled. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        ViewModel item = items.get(position);
        ViewBinder binder = binders.get(holder.getItemViewType());
        holder.item = item;
        binder.bindView(item, holder, payloads);
        ViewStateProvider provider = binder.getViewStateProvider();
        if (provider == null) return;
        int id = provider.createViewStateID(item);
        ViewState state = viewStates.get(id);
        if (state != null) {
            viewStates.remove(id);
            state.restore(holder);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        ViewStateProvider provider = binders.get(holder.getItemViewType()).getViewStateProvider();
        if (provider != null && holder.item != null) {
            viewStates.put(provider.createViewStateID(holder.item), provider.createViewState(holder));
        }
    }
}
