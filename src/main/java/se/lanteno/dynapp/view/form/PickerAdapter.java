/*
 * Backs a spinner-style AdapterView with a JSON array of items. Each cell is created through the
 * app's UI builder and filled by applying the item bindings to that item's JSON. The adapter also
 * listens for selection and keeps the chosen item.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.JsonContent;

public class PickerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener 
{

	private static final String TAG = PickerAdapter.class.getSimpleName();
	private final JSONArray items;
	private final Context context;
	private JSONObject selected;
	private ViewBinder itemBinder;
	private JSONObject layout;

	public PickerAdapter(final Context context, JSONArray items, JSONObject layout, ScreenType binder) 
    {

		// Cell names come from the nested "layout" object, while item bindings are read from the
		// outer object. A missing nested object becomes an empty one, so the optString calls below
		// return "".
		this.layout = layout.optJSONObject("layout");
		if (this.layout == null) 
		{
			this.layout = new JSONObject();
		}
		this.context = context;
		this.items = items;
        
		try 
		{
        	itemBinder = new ViewBinder(layout.getJSONArray("itembindings"));
        	itemBinder.setState(binder);
		} 
		catch (JSONException e) 
		{
        	// When no readable "itembindings" array exists, an empty binding list is used instead
        	// of failing.
        	Log.e(TAG, "Could not create item binder", e);
        	itemBinder = new ViewBinder(new JSONArray());
		}

        try
        {
        	// Defaults to the first item, or to an empty object when the list is null or empty or
        	// its first entry is not an object.
        	selected = items != null && items.length() > 0 ? items.getJSONObject(0) : new JSONObject();
        }
        catch (JSONException ex)
        {
        	selected = new JSONObject();
        }

    }
	
    @Override
    public int getCount() 
    {
        return items != null ? items.length() : 0;
    }

	@Override
	public Object getItem(int position)
	{
		return getItemAt(position);
	}
	
	public JSONObject getItemAt(int position)
	{
		return items != null ? items.optJSONObject(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		if (convertView == null)
		{
			// A cell is created only when no view is recycled; a reused view is rebound below with
			// the new item.
			convertView = UIBuilderFactory.getActionHandler(context).createView(context, parent, layout.optString("cell"), AppResources.layout.picker_cell, null, null, null);
		}
		itemBinder.applyBindings(context, convertView, new JsonContent(getItemAt(position)));
		return convertView;
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
		if (convertView == null)
		{
			convertView = UIBuilderFactory.getActionHandler(context).createView(context, parent, layout.optString("dropdowncell"), AppResources.layout.celldefault, null, null, null);
		}
		itemBinder.applyBindings(context, convertView, new JsonContent(getItemAt(position)));
		return convertView;
    }

    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    	// This can be null when the entry at that position is not a JSON object.
    	selected = getItemAt(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
	}

	public int indexOf(JSONObject val)
	{
		int idx = 0;
		for (int i = 0; i < items.length(); i++)
		{
			try {
				// JSONAssert LENIENT mode allows extra fields in the item and ignores array order,
				// so an item matches when it has every field of val with equal values.
				if (org.skyscreamer.jsonassert.JSONCompare.compareJSON(val, items.getJSONObject(i), org.skyscreamer.jsonassert.JSONCompareMode.LENIENT).passed())
				{
					idx = i;
					break;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not read Item", e);
			}
		}
		// Returns the first matching index, or 0 when nothing matches, so a value that is absent
		// gives the first item's position.
		return idx;
	}
}
