/*
 * Combines a list adapter and a separate filter source into one object that is both a ListAdapter
 * and Filterable. Every ListAdapter call, including observer registration, goes straight to the
 * wrapped adapter, while getFilter comes from the filterable. A list view can therefore filter
 * through one object and display through another.
 */
package se.lanteno.dynapp;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

public class DelegatingListAdapter implements Filterable, ListAdapter {

	/**
	 * Receives every call except getFilter; observers register on it, so its own change
	 * notifications reach the list view.
	 */
	private final ListAdapter adapter;
	private final Filterable filterable;

	public DelegatingListAdapter(ListAdapter adapter, Filterable filterable) {
		this.adapter = adapter;
		this.filterable = filterable;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	/**
	 * The only method not routed to the adapter.
	 */
	@Override
	public Filter getFilter() {
		return filterable.getFilter();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}
}
