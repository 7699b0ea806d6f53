/*
 * A flip card page that binds content to its named child views and fills a themed list. bind first
 * hands each action to the binder for the child view whose tag matches the action's view name. It
 * then builds a separate ViewBinder with the card's origin affinity as its state, drops the front
 * and rear card bindings from it, and gives it to a BindingListAdapter on the card's list view.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.BindingListAdapter;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;

/**
 * PageCard is a dynapp page that displays card like front and reverse views.
 * 
 */
public class PageCard extends FlipCard implements ContentBindable {
    @SuppressWarnings("unused")
    private static final String TAG = PageCard.class.getSimpleName();

    public PageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageCard(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return AppResources.LayoutIds.page_card_layout;
    }

    @Override
    public void bind(ViewBinder binder, List<ViewAction> actions, ContentNode content) {

        // An action whose view name matches no tagged child is skipped without error.
        for (ViewAction action : actions) {
            String cell = action.getViewName();
            View view = findViewWithTag(cell);
            if (view != null) {
                binder.bindCell(getContext(), view, action, content);
            }
        }

        // The list gets its own ViewBinder, built from the one passed in, so the state and
        // removals below apply to the list's binder.
        ViewBinder viewBinder = new ViewBinder(binder);
        viewBinder.setState(this.getOriginAffinity());

        // Remove the front and rear card bindings
        viewBinder.removeBinding("frontframe");
        // Once these names are removed, the list adapter does not use the bindings that belong to
        // the card faces.
        viewBinder.removeBinding("frontimage");
        viewBinder.removeBinding("fronttitle");
        viewBinder.removeBinding("frontsubtitle");
        viewBinder.removeBinding("frontaccessoryimage");
        viewBinder.removeBinding("rearbackground");
        viewBinder.removeBinding("reartitle");
        viewBinder.removeBinding("rearaccessoryimage");

        // Create and add adapter
        BindingListAdapter adapter = new BindingListAdapter(getContext(), viewBinder, content);
        // These keys select the card-specific alternating row backgrounds and row text style for
        // the list.
        adapter.setBackgroundKey("cardTableBackground");
        adapter.setAltBackgroundKey("cardTableBackgroundAlt");
        adapter.setTextKey("cardTableText");
        // The layout must contain a ListView with android.R.id.list. The adapter serves both as
        // row source and as the click handler.
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }
}
