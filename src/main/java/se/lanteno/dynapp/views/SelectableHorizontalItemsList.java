/*
 * A horizontal RecyclerView that labels each JSON object with its "name" and marks one selected
 * position with a rounded outline. The selection lives in the adapter and shows through view
 * types, so a holder is highlighted once when created. Taps only report a position to the
 * listener, and the highlight moves only when setSelectedPosition is called. applyTheme must run
 * before the first holder is created, because holders read the theme in their constructor and the
 * outline drawable when highlighted.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;

public class SelectableHorizontalItemsList extends RecyclerView {

	public SelectableHorizontalItemsList(Context context) {
		super(context);
		init();
	}

	public SelectableHorizontalItemsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SelectableHorizontalItemsList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHasFixedSize(true);
		setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		setAdapter(new SelectableItemsAdapter());
	}

	/**
	 * Each wrapper casts getAdapter, so it relies on the adapter set in init staying in place.
	 */
	public void setItems(JSONArray items) {
		((SelectableItemsAdapter) getAdapter()).setItems(items);
	}

	public void setSelectedPosition(int position) {
		((SelectableItemsAdapter) getAdapter()).setSelectedPosition(position);
	}

	public void setItemSelectedListener(OnItemSelectedListener listener) {
		((SelectableItemsAdapter) getAdapter()).setItemSelectedListener(listener);
	}

	public void applyTheme(ThemeResources theme, String selectionBorderColorKey, String colorKey) {
		((SelectableItemsAdapter) getAdapter()).applyTheme(theme, selectionBorderColorKey, colorKey);
	}

	private static class SelectableItemsAdapter extends RecyclerView.Adapter {

		private JSONArray items;
		/**
		 * Index of the highlighted item; it starts at 0, so the first item is highlighted until a
		 * new position is set.
		 */
		private int selectedPosition;
		private OnItemSelectedListener itemSelectedListener;

		private ThemeResources theme;
		private String selectedColorKey;
		private String textColorKey;

		private Drawable selectedBackground;

		public SelectableItemsAdapter() {
			items = new JSONArray();
			selectedPosition = 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindItem((SelectableItemViewHolder) viewHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

		public void applyTheme(ThemeResources themeResources, String selectedColorKey, String textColorKey) {
			this.theme = themeResources;
			this.selectedColorKey = selectedColorKey;
			this.textColorKey = textColorKey;

			buildSelectionBackground();
		}

		/**
		 * Eight 10 px radii give all four corners equal x and y rounding, and the null inset means
		 * no inner cut-out. STROKE at width 3 draws only a 3 px border in the selection color.
		 */
		private void buildSelectionBackground() {
			float r = 10.f;
			float[] outerR = new float[]{r, r, r, r, r, r, r, r};
			RoundRectShape s = new RoundRectShape(outerR, null, null);
			ShapeDrawable d = new ShapeDrawable(s);

			Paint p = d.getPaint();
			p.setColor(theme.getColorOrDefault(selectedColorKey));
			p.setStrokeWidth(3f);
			p.setStyle(Paint.Style.STROKE);

			this.selectedBackground = d;
		}

		public void setItems(JSONArray items) {
			this.items = items;
			notifyDataSetChanged();
		}

		public void setSelectedPosition(int position) {
			final int prevPosition = this.selectedPosition;
			this.selectedPosition = position;

			// Rebinding both the old and the new position makes their view types be recomputed,
			// which moves the highlight.
			notifyItemChanged(prevPosition);
			notifyItemChanged(selectedPosition);
		}

		public void setItemSelectedListener(OnItemSelectedListener listener) {
			this.itemSelectedListener = listener;
		}

		private void notifyItemSelected(int position) {
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(position);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Type 2 marks the selected position and type 3 all others. Since the highlight is
			// applied only in createItemViewHolder, separate types keep a highlighted holder from
			// being reused for an unselected item.
			return position == selectedPosition ? 2 : 3;
		}

		public SelectableItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
				  .inflate(AppResources.LayoutIds.horizontal_text_item, parent, false);
			final SelectableItemViewHolder viewHolder = new SelectableItemViewHolder(view);

			if (viewType == 2) {
				viewHolder.highlight();
			}

			return viewHolder;
		}

		public void bindItem(SelectableItemViewHolder holder, int position) {
			// Items are JSON objects whose "name" field is shown; a missing name shows an empty
			// string.
			holder.bind(items.optJSONObject(position), position);
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.length();
		}

		private class SelectableItemViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
			private TextView nameView;
			private View root;

			private int position;

			SelectableItemViewHolder(View itemView) {
				super(itemView);

				nameView = (TextView) itemView.findViewById(AppResources.IdRes.name);
				// The label uses the same theme color as the selection outline, and the second key
				// is passed to applyFont.
				nameView.setTextColor(theme.getColorOrDefault(selectedColorKey));
				theme.applyFont(nameView, textColorKey);

				root = itemView;

				itemView.setOnClickListener(this);
			}

			public void bind(JSONObject item, int position) {
				this.position = position;

				final String name = item.optString("name");
				nameView.setText(name);
			}

			public void highlight() {
				root.setBackground(selectedBackground);
			}

			@Override
			public void onClick(View v) {
				// Reports the last bound position without changing the selection itself.
				notifyItemSelected(position);
			}
		}
	}

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}
}
