package se.lanteno.dynapp.cell.dynamic.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionController;
import se.lanteno.dynapp.cell.dynamic.collection.DataChangeListener;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Extracts item cells from cell contents and handles data and output.
 * Also encapsulates a CollectionController.
 */
public class CellDataSource implements DataChangeListener {

	private final DataChangedListener listener;
	private final CollectionController loader;
	
	/**
	 * Padded copy of the loaded list, [last, item 0 .. item n-1, first], or empty when nothing is
	 * loaded.
	 */
	private List<ContentNode> items = new ArrayList<>();
	
	public CellDataSource(DataChangedListener listener, Context context, String source, String templateName) {
		this.listener = listener;
		this.loader = new CollectionController(this, context, source, templateName);
	}
	
	@Override
	public void onDataChanged() {
		items.clear();
		
		// A missing or empty list leaves items empty rather than padded, so getCount() is 0, not
		// 2.
		if (loader.getList() != null && loader.getList().size() > 0) {
			int size = loader.getList().size();
			
			ContentArray list = loader.getList();
			
			// NOTE: a duplicate of the last item is inserted at start and vice versa to allow the looping adapter
			// contents item are on index 1..size to match viewpager looping indeces
			items.add(list.getItem(size - 1));
			for (int i = 0; i < size; i++)
				items.add(list.getItem(i));
			items.add(list.getItem(0));
		}
		
		// The listener is notified even when the list ended up empty.
		listener.onChanged();
	}

	public List<ContentNode> getItems() {
		return items;
	}
	
	public int getCount() {
		return items.size();
	}
	
	public View createView(ContentNode item, String viewTag, ViewGroup container) {
		return loader.createCellView(item, viewTag, container, AppResources.LayoutRes.celldefault);
	}
	
	public void bindCell(View v, ContentNode item) {
		loader.bindCell(v, item);		
	}

	public se.lanteno.dynapp.Action getAction(int index) { 
		// NOTE: looping items are offset by one for the duplicate inserted in front
		return loader.getItemAction((index + items.size() - 3) % (items.size() - 2));
	}
	
	public JSONObject getJson() {
		return loader.getConfig();
	}

	public static interface DataChangedListener {
		void onChanged();
	}
}
