/*
 * Shows each binding of a ViewBinder as one row of a list, with the row text being that binding's
 * source resolved against a shared ContentNode. The constructor drops bindings whose source
 * resolves to nothing, and getCount, getItem and getView index straight into the binder's list. A
 * row counts as enabled, and shows its disclosure indicator, only when its action resolves to a
 * key the action handler can handle. Clicking a row builds an Action from the binding and performs
 * it. Theme keys pick the text style and the even and odd row backgrounds.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Iterator;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Default adaptor for binding based list items.
 */
public class BindingListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {

    private final static String TAG = BindingListAdapter.class.getSimpleName();

    private final LayoutInflater inflater;
    private final ViewBinder binder;
    private final Context context;
    private final ContentNode dataContext;
    private final ThemeResources styler;
    private String textKey = "tableText";
    private String backgroundKey = "tableBackground";
    private String altBackgroundKey = "tableBackgroundAlt";

    public BindingListAdapter(Context context, ViewBinder binder, ContentNode dataContext) {
        this.context = context;
        this.binder = binder;
        this.dataContext = dataContext;
        styler = ThemeManager.getTheme(context);

        /* Remove bindings whose source resolves to null or empty. */
        Iterator<ViewAction> iterator = binder.getBindings().iterator();
        // Removal goes through the list returned by getBindings, so the passed ViewBinder itself
        // loses these bindings and any other user of it sees the shorter list.
        while(iterator.hasNext()) {
            ViewAction binding = iterator.next();
            String src = BindingResolver.resolveString(context, binding.getSource(), dataContext);
            if (src == null || src.length() == 0) {
                iterator.remove();
            }
        }

        inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts the bindings left after the constructor's filtering, so a row position equals the
        // index into the binder's list.
        return binder.getBindings().size();
    }

    public ViewAction getBinding(int position) {
        return binder.getBindings().get(position);

    }

    @Override
    public Object getItem(int position) {
        return getBinding(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not follow a binding if the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        final ViewAction binding = getBinding(position);
        boolean isEnabled = false;
        // Bindings without an action are never enabled; otherwise the action template is resolved
        // against the data context first, because the handler checks the resolved key.
        if (binding.getAction() != null) {
            String action = BindingResolver.resolveString(context, binding.getAction(), dataContext);
            isEnabled = ActionDispatcherFactory.getActionHandler(context).canHandleKey(context, action);
        }

        return isEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Styling runs only when a row is first inflated, after setTag, because applyStyle reads
        // the holder from the tag. Recycled rows keep their first styling, so the key setters only
        // affect rows inflated later.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutIds.bindingcell, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            applyStyle(styler, convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ViewAction binding = getBinding(position);
        String text = BindingResolver.resolveString(context, binding.getSource(), dataContext);
        holder.text.setText(text);
        final int padding = ViewUtils.toDp(context.getResources(), 45);
        // Even positions use backgroundKey and odd ones altBackgroundKey: with the default keys,
        // rows 0 and 2 get tableBackground and row 1 gets tableBackgroundAlt.
        String bgKey = position % 2 == 0 ? backgroundKey : altBackgroundKey;
        // Applied on every bind, not only at inflation, because a recycled view may come from a
        // row of the other parity.
        styler.applyStateBackground(context, convertView, bgKey, padding);

        if (holder.disclosure != null) {
            holder.disclosure.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ViewAction binding = getBinding(position);
        // Builds the action from the binding used as template and the same data context that
        // produced the row text.
        new Action.Builder().applyTemplate(context, binding, dataContext)
                .build(context).perform(context);
    }

    private void applyStyle(ThemeResources style, View rowView) {
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        if (holder.text != null) {
            style.applyFont(holder.text, textKey);
            if (style.hasColor(textKey)) {
                holder.text.setTextColor(style.getColorOrDefault(textKey));
            }
        }
        if (holder.disclosure != null) {
            try {
                final Drawable indicator = style.loadImageDrawable(context, "disclosureIndicator");
                holder.disclosure.setImageDrawable(indicator);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load disclosure indicator", e);
            }
        }
    }

    private class ViewHolder {
        protected final TextView text;
        protected final ImageView disclosure;

        ViewHolder(View view) {
            this.text = (TextView) view.findViewById(AppResources.IdRes.value);
            this.disclosure = (ImageView) view.findViewById(AppResources.IdRes.disclosureIndicator);
        }
    }

    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }

    public void setAltBackgroundKey(String altBackgroundKey) {
        this.altBackgroundKey = altBackgroundKey;
    }

    public void setBackgroundKey(String backgroundKey) {
        this.backgroundKey = backgroundKey;
    }
}
