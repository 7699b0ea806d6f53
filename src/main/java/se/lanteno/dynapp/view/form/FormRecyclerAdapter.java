/*
 * Supplies RecyclerView rows for a JSON array of field descriptions and creates each row through
 * the FormFieldFactory. getItemViewType maps each item's "type" string to a numeric id and records
 * the pair. onCreateViewHolder later turns that id back into the type to inflate, which depends on
 * RecyclerView asking for the view type before it creates a holder. Items of a type the factory
 * cannot inflate get an invisible empty view and are never bound.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;

public class FormRecyclerAdapter extends RecyclerView.Adapter
{
	
	public static class FieldViewHolder extends RecyclerView.ViewHolder
	{
		private FormField fieldView;
		private View itemView;

		public FieldViewHolder(FormField view)
		{
			super((View)view);
			fieldView = view;
			itemView = (View)view;
		}
		
	}

	private Context context;
	private ThemeResources binder;
	private JSONArray items;
	private ContentNode contentSource;
	private FormListener formListener;
	/**
	 * This is filled only by getItemViewType and maps factory type ids back to type strings.
	 */
	private HashMap<Integer, String> viewTypes = new HashMap<Integer, String>();

	public FormRecyclerAdapter(Context context, FormListener formListener, ThemeResources binder, JSONArray items, ContentNode contentSource)
	{
		this.context = context;
		this.binder = binder;
		this.items = items;
		this.contentSource = contentSource;
		this.formListener = formListener;
	}

    public FieldViewHolder createHolder(ViewGroup parent, int viewType)
	{
		FormFieldFactory factory = FormFieldFactoryLoader.getProvider(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// This returns null when the factory has no view for the type; onCreateViewHolder then
		// supplies a placeholder.
		View fieldView = factory.inflateView(viewTypes.get(viewType), parent, inflater);
		if (fieldView == null)
			return null;
		return new FieldViewHolder((FormField)fieldView);
	}

    public void bindField(FieldViewHolder fVH, int position)
    {
		JSONObject item;
		try
		{
			item = items.getJSONObject(position);
			boolean hidden = item.optBoolean("hidden", false);
			String key = item.optString("key", null);

			if (key != null)
				fVH.itemView.setTag(key);
			// Visibility is set both ways because a recycled view may have been hidden for an
			// earlier item.
			if (hidden)
				fVH.itemView.setVisibility(View.GONE);
			else
				fVH.itemView.setVisibility(View.VISIBLE);
			fVH.fieldView.init(formListener, item, contentSource);
			fVH.fieldView.bind(binder);
			// Here registration follows init and bind, and it runs again each time a recycled row
			// is rebound.
			formListener.onFieldAdded(position, fVH.fieldView);
		}
		catch (JSONException e)
		{
			Log.e(FormRecyclerAdapter.class.getSimpleName(), "Could not read item");
		}
    }

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder vH, int position)
    {
		if (vH instanceof FieldViewHolder)
			bindField((FieldViewHolder)vH, position);
    }

    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		FieldViewHolder holder = createHolder(parent, viewType);
		if (holder != null)
			return holder;
		// The empty GONE view keeps RecyclerView from getting a null holder. onBindViewHolder
		// skips it because it is not a FieldViewHolder.
		View empty = new View(context);
		empty.setVisibility(View.GONE);
		return new RecyclerView.ViewHolder(empty) {};
	}

	private String typeAt(int position) {
		JSONObject item = items.optJSONObject(position);
		String type = item.optString("type");
		return type;
	}
	
	@Override
	public int getItemViewType(int position) {
		FormFieldFactory factory = FormFieldFactoryLoader.getProvider(context);
		String key = typeAt(position);
		int viewType = factory.getFieldTypeId(key);
		viewTypes.put(viewType, key);
		return viewType;
	}

	@Override
	public int getItemCount() {
		return items.length();
	}

}
