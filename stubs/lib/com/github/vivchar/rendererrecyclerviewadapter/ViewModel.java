// Stands in for RendererRecyclerViewAdapter 2.5 ViewModel: the marker of an item the adapter renders
package com.github.vivchar.rendererrecyclerviewadapter;

public interface ViewModel {
}
