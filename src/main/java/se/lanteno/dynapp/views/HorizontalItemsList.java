/*
 * Shows a JSONArray of image URI strings as a horizontal, recycled strip of thumbnails. The outer
 * layout inflates a layout holding the RecyclerView and gives it a horizontal LinearLayoutManager
 * and a single adapter. setItems and setAddItemListener forward to that adapter. Each holder
 * remembers the URI and position it was bound with and reports both to the listener when tapped.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;

import se.lanteno.dynapp.AppResources;

public class HorizontalItemsList extends LinearLayout {

	private RecyclerView recyclerView;
	private HorizontalItemsAdapter adapter;

	public HorizontalItemsList(Context context) {
		super(context);
		initViews();
	}

	public HorizontalItemsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public HorizontalItemsList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public HorizontalItemsList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflates into this view, so the inflated children belong to this LinearLayout and the
		// RecyclerView can be found right away.
		inflater.inflate(AppResources.LayoutIds.horizontal_items_list_layout, this);

		recyclerView = (RecyclerView) findViewById(AppResources.IdRes.itemlist);
		// Declares that item changes never alter the list's own size, so those changes need no
		// relayout of the parent.
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager linearLayoutManager =
			  new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);

		adapter = new HorizontalItemsAdapter();
		recyclerView.setAdapter(adapter);
	}

	public void setAddItemListener(OnItemClickListener listener) {
		adapter.setItemClickListener(listener);
	}

	public void setItems(JSONArray items) {
		adapter.setItems(items);
	}

	public static class HorizontalItemsAdapter
		extends RecyclerView.Adapter<HorizontalItemsAdapter.ItemViewHolder> {

		private JSONArray items;

		private OnItemClickListener itemClickListener;

		public HorizontalItemsAdapter() {
			// Starts empty so the strip shows no items before setItems; a null array passed later
			// also counts as zero items.
			items = new JSONArray();
		}

		@Override
		public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
			bindItem(viewHolder, position);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

		public void setItems(JSONArray items) {
			this.items = items;
			// Rebinds every visible item, because no finer change is known.
			notifyDataSetChanged();
		}

		public void setItemClickListener(OnItemClickListener clickListener) {
			this.itemClickListener = clickListener;
		}

		public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
				  .inflate(AppResources.LayoutIds.horizontal_items_item_layout, parent, false);
			return new ItemViewHolder(view);
		}

		public void bindItem(ItemViewHolder holder, int position) {
			// Each entry is read as a string and parsed into a Uri for the thumbnail.
			holder.bind(items.optString(position), position);
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.length();
		}

		/**
		 * A non-static inner class, so it reads the adapter's listener when clicked; a listener
		 * set after binding still receives the clicks.
		 */
		private class ItemViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
			private ImageView thumbnail;
			private String imageUrl;
			private int position;

			ItemViewHolder(View itemView) {
				super(itemView);

				thumbnail = (ImageView) itemView.findViewById(AppResources.IdRes.itemthumb);

				itemView.setOnClickListener(this);
			}

			public void bind(String imageUrl, int position) {
				thumbnail.setImageURI(Uri.parse(imageUrl));

				this.imageUrl = imageUrl;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				itemClickListener.onItemClick(position, imageUrl);
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(int position, Object data);
	}
}
