/*
 * Gathers search results into one list that backs a ListView. Each completed query appends its
 * items and notifies observers, and cleanAdapter empties the list between queries. Rows are built
 * by each item's own onResultExtractor, which receives the context, the item and the recycled
 * view, so the adapter holds no layout of its own.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldevex.android.search.GenericResultItem;
import com.meldevex.android.search.GenericSearchType;
import com.meldevex.android.search.SearchEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the add quick link list. It collects the search engine's results, and each row is
 * built by the result item itself.
 */
public class AddQuickLinkListAdapter extends BaseAdapter implements
		SearchEngine.OnQueryListener {
	private Context mContext;
	private ArrayList<GenericResultItem> mItems;

	public AddQuickLinkListAdapter(Context context) {
		mContext = context;
		mItems = new ArrayList<GenericResultItem>();
	}

	/**
	 * Results are appended, so the results of every queried type show. cleanAdapter empties the
	 * list before a new query.
	 */
	@Override
	public void onQueryCompleted(List<GenericResultItem> items,
			GenericSearchType type) {
		if (items != null) {
			mItems.addAll(items);
		}
		// Observers are notified even when items is null, so the list still redraws after a query
		// that returned nothing.
		notifyDataSetChanged();
	}

	public void cleanAdapter() {
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row only until the next cleanAdapter or
		// append.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GenericResultItem item = mItems.get(position);
		return item.onResultExtractor(mContext, item, convertView, parent);
	}
}
