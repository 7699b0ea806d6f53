/*
 * Base fragment for screens that are built from a JSON view configuration, which it gets from an
 * Action kept in a retained view model. onCreate resolves that Action from the fragment arguments,
 * reads the configuration, picks a content source and sets the app bar title. onCreateView then
 * inflates a plain or parallax layout, applies the theme background and applies bindings, and
 * configureContainer adds header and footer child fragments and insets. Content is loaded lazily
 * through getContent() and cached by key, and the cache is cleared when the theme changes or a
 * refresh is requested. Event-bus subscribers are registered from onStart and removed in onStop.
 */
package se.lanteno.dynapp.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.view.form.Refreshable;
import se.lanteno.dynapp.ConditionCheck;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.InsetReceiver;
import se.lanteno.dynapp.LanguageChangeNotifier;
import se.lanteno.dynapp.AppResources.AttrIds;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.SystemUiInsets;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ToolbarProvider;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.fragment.UpdateListener;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.ContentLoader;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.adapter.ActionSubscriber;
import se.lanteno.dynapp.adapter.CallbackSubscriber;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusHelper;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.Subscriber;
import se.lanteno.dynapp.adapter.ViewRefreshSubscriber;
import se.lanteno.dynapp.adapter.ViewStateTracker;
import se.lanteno.dynapp.menu.OptionsMenu;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.parallax.ParallaxListView;
import se.lanteno.dynapp.parallax.ParallaxListener;
import se.lanteno.dynapp.parallax.ParallaxScrollView;
import se.lanteno.dynapp.parallax.ParallaxTabView;
import se.lanteno.dynapp.host.Tooltips;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * Subclasses add the actual content (lists, scroll views, forms) and can override the hooks
 * getListView, getScrollContainer, usesParallax, hidesContentWhileLoading and afterInsetChanged.
 */
public abstract class DynappBaseFragment extends android.support.v4.app.Fragment implements ConditionCheck, ThemeUpdateListener,
        InsetReceiver.InsetListener, IndexListener, Refreshable {
    private static final String LOG_TAG = DynappBaseFragment.class.getSimpleName();

    /**
     * Random per instance; identifies this fragment's page data in DynappDataStore, both for the
     * sync registration in onCreate and for every page context built by getPageContext().
     */
    protected final String sessionKey = UUID.randomUUID().toString();
    /**
     * Random per instance; the key this fragment registers under with LanguageChangeNotifier, and
     * the one it releases in onDestroy().
     */
    protected final String instanceKey = UUID.randomUUID().toString();

    /**
     * Theme lookup taken from ThemeManager in onCreate; it supplies backgrounds, colours, fonts
     * and images.
     */
    private ThemeResources dataBinder;

    /**
     * Obtained through ViewModelProviders, so it outlives configuration changes; its host Action
     * is what most of the class reads screen type, parameter and content from.
     */
    private DynappBaseFragmentViewModel viewModel;

    /**
     * Configuration for this screen from the host Action; null when the host returns none, and
     * every reader checks for that.
     */
    private JSONObject viewConfig = null;
    private OptionsMenu actionMenu;

    /**
     * Static, so every instance shares the same header tag while the process lives;
     * findFragmentByTag can then locate an existing header child fragment after the fragment is
     * recreated.
     */
    private static final String headerFragmentTag = UUID.randomUUID().toString();
    private static final String footerFragmentTag = UUID.randomUUID().toString();

    /**
     * Every subscriber added by registerListeners(), kept so unregisterListeners() can remove
     * exactly those from the event bus.
     */
    private List<Subscriber> eventListeners = new ArrayList<>();
    private FrameLayout contentContainer;
    private FrameLayout tooltipContainer;


    private ParallaxLayout parallaxLayout;

    /**
     * Set from the result of buildAndPerform in showOnAction(); while it stays false the on-show
     * action is tried again on each resume.
     */
    private boolean onShowActionDone = false;

    /**
     * Stores the action under the "action" argument key, which isDirty() reads when the fragment
     * is created; any existing arguments on the fragment are replaced by the new bundle.
     */
    public static android.support.v4.app.Fragment attachAction(android.support.v4.app.Fragment fragment, Action action) {
        Bundle args = new Bundle();
        args.putParcelable("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the flag that makes isDirty() leave the "action" argument in place, so a later creation
     * can read the same action again.
     */
    public void reloadUnsafe() {
        Bundle args = getArguments();
        args.putBoolean("VIEWMODEL_UNSAFE", true);
        setArguments(args);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same session and instance keys that onCreate(Bundle) passes to DynappDataStore and
        // LanguageChangeNotifier.
        DynappDataStore.syncKey(getActivity(), sessionKey);
        LanguageChangeNotifier.notifyUpdate(getActivity(), instanceKey);

        if(contentLoader != null) {
            contentLoader.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DynappDataStore.syncItem(getActivity(), this, sessionKey);
        LanguageChangeNotifier.notifyLanguageChanged(getActivity(), this, instanceKey);

        dataBinder = ThemeManager.getTheme(getActivity());

        viewModel = android.arch.lifecycle.ViewModelProviders.of(this).get(DynappBaseFragmentViewModel.class);
        if(viewModel.getHost() == null) {
            isDirty();
        }

        loadConfig();
        updateTitle();

        //Trigger options menu creation
        setHasOptionsMenu(getStateJson());
    }

    // Hook for subclasses; not handled by default.
    public boolean onBackPressed() {
        return false;
    }

    // Hook for subclasses; not handled by default.
    public boolean handleAction(Action action) {
        return false;
    }

    // Hook for subclasses; not handled by default.
    public boolean handleCommand(String command) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if(getStateJson()) {
            // Built from the configuration's menu together with the page data store, so its item
            // clicks can act on this page's data.
            actionMenu = new OptionsMenu(getContext(), viewConfig, menu, getPageContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if(actionMenu != null) {
            // The configured menu gets the click first, with the current display mode; if it does
            // not consume it the default handling runs.
            return actionMenu.handleItemClick(item, getDisplayMode()) || super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the configuration from the host Action and, when "keepawake" is true, keeps the window
     * screen on. It then picks the content source, and when a parallax layout is already set on a
     * non-contained screen it applies the header's "zoom" (default true) and "parallax" (default
     * false) flags.
     */
    private void loadConfig() {
        viewConfig = viewModel.getHost().getConfiguration(getPageContext());

        if(viewConfig != null) {
            boolean keepawake = viewConfig.optBoolean("keepawake", false);
            if(keepawake) {
                Log.d(LOG_TAG, "Requesting keep awake for " + viewModel.getHost());
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        loadContentProvider();

        if(viewModel.getHost().getAffinity() != ScreenType.CONTAINED && parallaxLayout != null) {

            JSONObject header = viewConfig.optJSONObject("header");
            if(header != null) {
                parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));

                boolean parallax = header.optBoolean("parallax", false);
                parallaxLayout.setParallaxEnabled(parallax);
            }
        }
    }

    /**
     * Sets the view model's host Action from the arguments. Without an "action" argument it falls
     * back to a stored "action_backup"; if there is no backup either, it performs a "back" action
     * and uses an empty Action so later reads of the host are not null. Unless VIEWMODEL_UNSAFE is
     * set, "action" is removed after use, so only actions reporting isSmall() can be recovered
     * through the backup.
     */
    private void isDirty() {
        Bundle args = getArguments();
        if(args == null || !args.containsKey("action")) {
            Log.e(LOG_TAG, "No action");
            Action action;
            if(args != null && args.containsKey("action_backup")) {
                action = args.getParcelable("action_backup");
            }
            else {
                action = new Action();
                // Performing "back" here leaves the screen when it was opened without any action
                // to show.
                new Action.Builder().setAction("back")
                        .buildAndPerform(getContext());
            }
            viewModel.setHost(action);
        } else {

            Action config = args.getParcelable("action");
            viewModel.setHost(config);
            boolean unsafe = args.getBoolean("VIEWMODEL_UNSAFE", false);
            if(!unsafe) {
                args.remove("action");
                if (config.isSmall()) {
                    args.putParcelable("action_backup", config);
                }
                setArguments(args);
            }
        }

    }

    /**
     * True only when a configuration exists and contains a "menu" key.
     */
    private boolean getStateJson() {
        return viewConfig != null && viewConfig.has("menu");
    }

    /**
     * Current content source, replaced by loadContentProvider() and closed in onDestroy(); it is
     * created and read under contentLock.
     */
    private ContentSource contentLoader;

    /**
     * Picks the content source in priority order: a named provider from "contentprovider", then a
     * content string containing "://" handed to the URI-based factory, else the default provider
     * for a null id. A source is replaced only when its id or URL changes, and the old one is
     * closed first. Example: two calls with the same URL keep one source; switching to a provider
     * id clears contentUrl and creates a new one.
     */
    private void loadContentProvider() {
        synchronized (contentLock) {
            if (viewConfig != null && viewConfig.has("contentprovider")) {
                String id = CellConfigUtils.parseContentProvider(viewConfig);

                // Recreates whenever either id is null, so a null id never counts as unchanged.
                if (contentProviderId == null || id == null || !contentProviderId.equals(id)) {
                    contentUrl = null;
                    contentProviderId = id;

                    if (contentLoader != null) {
                        contentLoader.close();
                    }

                    contentLoader = ContentProviderFactory.createProvider(getActivity(), contentProviderId);
                    // Each new source reports back to this fragment, which is registered as its
                    // listener.
                    contentLoader.setListener(this);
                }
            } else {

                String content = resolveContentUrl();
                if (content != null && content.contains("://")) {
                    if (contentUrl == null || !content.equals(contentUrl)) {
                        contentUrl = content;
                        contentProviderId = null;

                        if (contentLoader != null) {
                            contentLoader.close();
                        }

                        contentLoader = ContentProviderFactory.createProviderForUri(getActivity(), contentUrl);
                        contentLoader.setListener(this);
                    }
                } else {
                    contentUrl = null;
                    contentProviderId = null;

                    if (contentLoader != null) {
                        contentLoader.close();
                    }

                    contentLoader = ContentProviderFactory.createProvider(getActivity(), null);
                    contentLoader.setListener(this);
                }
            }
        }
    }

    /**
     * The "content" entry may be a binding object, which BindingResolver evaluates without a
     * content node, or a plain string; when the key is absent the host Action's content is used.
     */
    private String resolveContentUrl() {
        String content = null;

        if(viewConfig != null && viewConfig.has("content")) {
            JSONObject binding = viewConfig.optJSONObject("content");
            if(binding != null) {
                content = BindingResolver.resolveString(getContext(), binding, null);
            } else {
                content = viewConfig.optString("content");
            }
        } else if(viewModel.getHost().getContent() != null) {
            content = viewModel.getHost().getContent();
        }

        return content;
    }

    /**
     * Runs only on screens with an app bar. Configured title, subtitle and title icon are resolved
     * against the last loaded content when that content is a ContentNode; without a configured
     * title the host Action's title is used when it is not empty. A ToolbarProvider activity is
     * asked to redraw its toolbar afterwards.
     */
    private void updateTitle() {
        if(hasAppBar()) {
            if(viewConfig != null && (viewConfig.has("title") || viewConfig.has("titleicon"))) {

                boolean set = false;
                if(viewConfig.has("titleicon")) {
                    String title = BindingResolver.resolveString(getActivity(), viewConfig.optString("titleicon"),
                            loadedContent instanceof ContentNode ? ((ContentNode) loadedContent) : null);

                    try {
                        if(getActivity() instanceof UpdateListener) {
                            // loadActionBarBackground's boolean result is what decides, below,
                            // whether the text title is still set.
                            set = ViewUtils.loadActionBarBackground((AppCompatActivity) getActivity(), new DynappDataStore(getContext()), title);
                        }
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "Failed to set image in action bar.");
                    }
                }

                // The title is used only when no title icon was set. An icon is tried only when
                // getActivity() is an UpdateListener.
                if(!set && viewConfig.has("title")) {
                    String resolved = BindingResolver.resolveString(getActivity(), viewConfig.optString("title"),
                            loadedContent instanceof ContentNode ? ((ContentNode) loadedContent) : null);
                    String subtitle = BindingResolver.resolveString(getActivity(), viewConfig.optString("subtitle"),
                            loadedContent instanceof ContentNode ? ((ContentNode) loadedContent) : null);
                    ViewUtils.setActionBarTitles((AppCompatActivity) getActivity(), getBindingHelper(), resolved, subtitle);
                }

            } else if(!TextUtils.isEmpty(viewModel.getHost().getTitle())) {
                ViewUtils.setActionBarTitle((AppCompatActivity) getActivity(), getBindingHelper(), viewModel.getHost().getTitle());
            }

            if(getActivity() instanceof ToolbarProvider) {
                ((ToolbarProvider) getActivity()).refreshToolbar();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop(), so subscribers exist only while the fragment is started.
        registerListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterListeners();
    }

    /**
     * Unsubscribes and removes each tracked subscriber through the iterator, leaving the list
     * empty for the next registerListeners() call.
     */
    protected void unregisterListeners() {
        for(Iterator<Subscriber> i=eventListeners.iterator(); i.hasNext();) {
            Subscriber sub = i.next();
            getEventBus().unsubscribe(sub);
            i.remove();
        }
    }

    /**
     * Subscribes three kinds of listeners, each recorded in eventListeners: an ActionSubscriber
     * for each "eventlisteners" object, using the topic it reports; a ViewRefreshSubscriber for
     * each "refreshtriggers" topic string, which refreshes this fragment; and a callback that
     * shows the tooltip for each tooltip "triggers" topic. A bad entry is logged and skipped. If a
     * whole array is unreadable, that section is skipped.
     */
    protected void registerListeners() {
        if(getConfig() != null && getConfig().has("eventlisteners")) {
            try {
                JSONArray listeners = getConfig().getJSONArray("eventlisteners");
                for (int i = 0; i < listeners.length(); i++) {

                    try {
                        // Created with the current content node, so the subscriber's action can
                        // resolve values against the page content.
                        ActionSubscriber sub = ActionSubscriber.create(getActivity(), listeners.getJSONObject(i),
                                getContentList());
                        EventBus bus = getEventBus();
                        bus.subscribe(sub, sub.getTopic());
                        eventListeners.add(sub);

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Could not create event listener", e);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Invalid eventlisteners configuration", e);
            }
        }
        if(getConfig() != null && getConfig().has("refreshtriggers")) {
            try {
                JSONArray listeners = getConfig().getJSONArray("refreshtriggers");
                for (int i = 0; i < listeners.length(); i++) {

                    try {
                        String topic = listeners.getString(i);

                        ViewRefreshSubscriber sub = new ViewRefreshSubscriber(this);

                        getEventBus().subscribe(sub, topic);
                        eventListeners.add(sub);

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Could not create refresh trigger", e);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Invalid refreshtriggers configuration", e);
            }
        }

        JSONObject tooltip = Tooltips.loadTooltipConfig(viewConfig, getPageContext());
        if(tooltip != null) {
            JSONArray triggers = tooltip.optJSONArray("triggers");
            if(triggers != null) {
                for(int i=0; i<triggers.length(); i++) {

                    try {
                        String topic = triggers.getString(i);

                        CallbackSubscriber sub = new CallbackSubscriber(new Runnable() {
                            @Override
                            public void run() {
                                // The tooltip is shown on every event of the topic; the show-count
                                // and frequency checks in showTooltip() are not applied on this
                                // path.
                                new TooltipTask(getActivity(), getPageContext(), tooltipContainer).execute(tooltip);
                            }
                        });

                        getEventBus().subscribe(sub, topic);
                        eventListeners.add(sub);

                        Log.d(LOG_TAG, "Added tooltip trigger for topic " + topic);

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Could not create tooltip trigger", e);
                    }
                }
            }
        }
    }

    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private RelativeLayout rootLayout;
    /**
     * Guards creation, replacement and use of contentLoader, so a load never runs against a source
     * that is being swapped.
     */
    private final Object contentLock = new Object();

    private String contentProviderId;
    private String contentUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parallax layout is used only when the subclass asks for it and the screen is not
        // contained in another one.
        boolean parallax = usesParallax() && viewModel.getHost().getAffinity() != ScreenType.CONTAINED;
        rootLayout = (RelativeLayout)inflater.inflate(parallax ? LayoutIds.base_parallax : LayoutIds.base, container, false);
        backgroundImage = (ImageView) rootLayout.findViewById(IdRes.backgroundImage);
        progressBar = (ProgressBar) rootLayout.findViewById(IdRes.contentProgressBar);
        contentContainer = (FrameLayout) rootLayout.findViewById(IdRes.content);
        tooltipContainer  = (FrameLayout) rootLayout.findViewById(IdRes.tooltip);

        applyLayout(rootLayout);

        // Calling getContent() here loads and caches content before bindings run, and updates the
        // title as a side effect.
        Object content = getContent();

        if(viewConfig != null) {
            try {
                // Contained screens skip bindings, since they get no header or footer containers
                // of their own.
                if (viewConfig.has("bindings") && !isContained()) {
                    bindContent(rootLayout, content instanceof ContentNode ? ((ContentNode) content) : null);
                }

                if(viewConfig.has("tooltip")) {
                    //Only show message for when no triggers are specified
                    showTooltip(rootLayout);
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "could not parse bindings");
            }
        }

        // Pairs with the unregister call in onDestroyView().
        sectionManager.register(getContext());

        return rootLayout;
    }

    /**
     * Top inset last stored through onIndexChanged(); applyInset() adds it as top padding.
     */
    private int inset = 0;
    /**
     * Receives system inset changes and calls onInsetChanged(); it is registered only between
     * onCreateView and onDestroyView.
     */
    private InsetReceiver sectionManager = new InsetReceiver(this);

    @Override
    public void onDestroyView() {
        sectionManager.unregister(getContext());
        super.onDestroyView();
    }




    @Override
    public void onResume() {
        super.onResume();

        // Without a configuration there is no on-show action and no view id, so neither the
        // on-show action nor the resume tracking runs.
        if(viewConfig != null) {
            showOnAction();

            String viewId = getViewId();
            ViewStateTracker.getInstance().onViewResumed(getEventBus(), viewId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, even without a configuration, in which case getViewId() gives an
        // empty string.
        ViewStateTracker.getInstance().onViewPaused(getActivity(), getEventBus(), getViewId());
    }

    /**
     * Builds an Action from the "onshow…" keys, each resolved against the current content node,
     * and performs it. Whatever buildAndPerform returns is stored, so a true result stops it from
     * running on later resumes.
     */
    private void showOnAction() {
        if(hasOnShowAction()) {

            ContentNode contentNode = getContentList();

            onShowActionDone = new Action.Builder()
                    .setAction(getActivity(), viewConfig.optString("onshowaction"), contentNode)
                    .setParameter(getActivity(),viewConfig.optString("onshowparameter"), contentNode)
                    .setConfiguration(getActivity(),viewConfig.optString("onshowconfig"), contentNode)
                    .setContent(getActivity(),viewConfig.optString("onshowcontent"), contentNode)
                    .setAffinity(getActivity(),viewConfig.optString("onshowaffinity"), contentNode)
                    .setConfirm(getActivity(),viewConfig.optString("onshowconfirm"), contentNode)
                    .buildAndPerform(getActivity());
        }
    }

    private boolean hasOnShowAction() {
        // False after a successful run, so the on-show action fires at most once per fragment
        // instance once it succeeds.
        return viewConfig != null && viewConfig.has("onshowaction") && !onShowActionDone;
    }

    /**
     * Handles only tooltips without triggers; triggered ones are subscribed in
     * registerListeners(). A "showcount" of 0 shows the tooltip every time without asking
     * Tooltips. Otherwise the key (default "message") must be non-empty, and Tooltips.shouldShow
     * decides using the count (default 1) and "showfrequency" (default "once"). Example: key ""
     * with count 2 shows nothing.
     */
    private void showTooltip(RelativeLayout rootLayout) {
        JSONObject tooltip = Tooltips.loadTooltipConfig(viewConfig, getPageContext());

        if(tooltip != null && !tooltip.has("triggers")) {
            String key = tooltip.optString("key", "message");
            int count = tooltip.optInt("showcount", 1);

            if((!TextUtils.isEmpty(key) || count == 0)) {
                if (count == 0 || Tooltips.shouldShow(getActivity(), key, count, tooltip.optString("showfrequency", "once"))) {
                    new TooltipTask(getActivity(), getPageContext(), tooltipContainer).execute(tooltip);
                }
            }
        }
    }

    public void setParallaxLayout(ParallaxLayout view) {
        parallaxLayout = view;
    }

    /**
     * Builds a ViewBinder from the "bindings" array for the current display mode. For bound
     * "header" or "footer" slots it adds a hidden themed TextView to the matching container when
     * that container exists, and only then applies all bindings to the layout and node.
     */
    private void bindContent(RelativeLayout layout, ContentNode node) throws JSONException {

        ViewBinder binder = new ViewBinder(viewConfig.getJSONArray("bindings"));
        binder.setState(getDisplayMode());

        if(binder.hasBinding("header")) {
            FrameLayout headerContainer = (FrameLayout) layout.findViewById(IdRes.headerContainer);
            if(headerContainer != null) {
                TextView header = createTooltipView(IdRes.header, "header");
                headerContainer.addView(header);
                // Background is themed with the "header" key and given a 32 dp value, which
                // matches the minimum height set in createTooltipView.
                dataBinder.applyBackground(getActivity(), header, "header", ViewUtils.dpToPx(getActivity(), 32));
                if(dataBinder.hasColor("headerText")) {
                    header.setTextColor(dataBinder.getColorOrDefault("headerText"));
                }
                dataBinder.applyFont(header, "headerText");
            }
        }

        if(binder.hasBinding("footer")) {
            FrameLayout footerContainer = (FrameLayout) layout.findViewById(IdRes.footerContainer);
            if(footerContainer != null) {
                TextView footer = createTooltipView(IdRes.footer, "footer");
                footerContainer.addView(footer);
                dataBinder.applyBackground(getActivity(), footer, "footer", ViewUtils.dpToPx(getActivity(), 32));
                dataBinder.applyFont(footer, "footerText");
                if(dataBinder.hasColor("footerText")) {
                    footer.setTextColor(dataBinder.getColorOrDefault("footerText"));
                }
            }
        }

        binder.applyBindings(getActivity(), layout, node);
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        // Only an OK result for request 8363 is handled here. Every other combination goes to
        // super. Contained fragments ignore the requested view, and so does the case where
        // getActivity().isTaskRoot() is true.
        if(request == 8363 && resultCode == Activity.RESULT_OK) {
            if(viewModel.getHost().getAffinity() != ScreenType.CONTAINED && data != null) {
                String id = data.getStringExtra("toViewId");
                // An id equal to this view's own id needs no navigation, because this view is
                // already the target.
                if (id != null && !id.equals(getViewId()) && !getActivity().isTaskRoot()) {
                    returnToView(id);
                }
            }
        } else {
            super.onActivityResult(request, resultCode, data);
        }
    }

    public String getViewId() {
        // optString returns an empty string when "viewid" is missing, so this is never null.
        return viewConfig != null? viewConfig.optString("viewid") : "";
    }

    protected void returnToView(String id) {
        new Action.Builder().setAction("return-to-view")
                .setParameter(id)
                .buildAndPerform(getActivity());
    }

    /**
     * Sets top padding, then places or removes the header and footer containers. A configured
     * footer or header becomes a child fragment sized by resolveHeight(); an unconfigured, empty
     * container is removed from a RelativeLayout root. With a header config it connects the list
     * or scroll container to the parallax layout. Contained screens, or those without
     * configuration, lose both containers.
     */
    protected View configureContainer(View container) {



        // With a visible toolbar the container is padded by action bar height plus status bar
        // inset; otherwise the top padding is zeroed and the header covers the inset instead.
        if(needsInset()) {
            applyActionBarPadding(container, SystemUiInsets.getTopInset());
        } else {
            applyPadding(container);
        }

        RelativeLayout root = null;
        if(container instanceof RelativeLayout) {
            root = (RelativeLayout) container;
        } else {
            Log.w(LOG_TAG, "Container is of unexpected kind: " + (container != null ? container.getClass().getSimpleName() : null));
        }

        if(viewConfig != null && !isContained()) {



            if(viewConfig.optJSONObject("footer") != null) {
                JSONObject footer = viewConfig.optJSONObject("footer");
                int fixed = resolveHeight(footer);

                attachFragment(container, footer, IdRes.footerContainer, fixed);
            } else {
                FrameLayout footer = (FrameLayout) container.findViewById(IdRes.footerContainer);
                if(footer != null && footer.getChildCount() == 0) {
                    if(root != null) {
                        root.removeView(footer);
                    }
                }
            }

            if(viewConfig.optJSONObject("header") != null) {
                JSONObject header = viewConfig.optJSONObject("header");
                int fixed = resolveHeight(header);
                // When the action bar padding is not used, the header grows by the top inset so it
                // reaches under the status bar. Example: a resolved height of 300 px with a 60 px
                // inset gives 360 px.
                fixed += (!needsInset() ? SystemUiInsets.getTopInset() : 0);

                attachFragment(container, header, IdRes.headerContainer, fixed);
            } else {
                FrameLayout header = (FrameLayout) container.findViewById(IdRes.headerContainer);
                if(header != null && header.getChildCount() == 0) {
                    if(root != null) {
                        root.removeView(header);
                    }
                }
            }

            // A list view takes precedence; the scroll container is used only when the subclass
            // returns no list.
            AbsListView list = getListView();
            if(list != null) {
                JSONObject header = viewConfig.optJSONObject("header");
                if(header != null) {
                    parallaxLayout = (ParallaxLayout) container.findViewById(IdRes.parallaxLayout);

                    if(parallaxLayout != null) {
                        parallaxLayout.setListView(list);

                        parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));

                        boolean parallax = header.optBoolean("parallax", false);
                        parallaxLayout.setParallaxEnabled(parallax);
                    }
                }
            } else if(getScrollContainer() != null) {
                ViewGroup scroller = getScrollContainer();

                JSONObject header = viewConfig.optJSONObject("header");
                if(header != null) {
                    parallaxLayout = (ParallaxLayout) container.findViewById(IdRes.parallaxLayout);

                    if(parallaxLayout != null) {
                        parallaxLayout.setListView(scroller);

                        if(this instanceof ParallaxListener) {
                            parallaxLayout.addListener((ParallaxListener)this);
                        }

                        parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));
                        boolean parallax = header.optBoolean("parallax", false);
                        parallaxLayout.setParallaxEnabled(parallax);

                        if(scroller != null) {
                            // With parallax on, the scroller's own background is cleared and
                            // handed to the parallax-aware view as its scroll or tab background.
                            // With parallax off, that background is set to null and the scroller
                            // keeps its own.
                            Drawable background = scroller.getBackground();
                            if (parallax) {
                                ViewUtils.setBackgroundCompat(scroller, null);
                            }
                            if(background != null) {
                                if(scroller instanceof ParallaxScrollView) {
                                    ((ParallaxScrollView) scroller).setScrollBackground(parallax ? background : null);
                                } else if(scroller instanceof ParallaxTabView) {
                                    ((ParallaxTabView)scroller).setTabBackground(parallax ? background : null);
                                }
                            }
                        }
                    }
                }
            }

            // For list views, this is where the fragment is added as a ParallaxListener; the
            // scroll branch above already did that itself.
            attachParallaxScroll();

        }
        else {

            if(root != null) {
                View header = root.findViewById(IdRes.headerContainer);
                if (header != null) {
                    root.removeView(header);
                }
                if (root.findViewById(IdRes.footerContainer) != null) {
                    root.removeView(root.findViewById(IdRes.footerContainer));
                }
            }

        }
        return container;
    }

    /**
     * Adds this fragment as a parallax listener only when it implements ParallaxListener and its
     * list is a ParallaxListView.
     */
    private void attachParallaxScroll() {

        if(parallaxLayout != null) {
            AbsListView list = getListView();
            if(list != null && list instanceof ParallaxListView) {

                if(this instanceof ParallaxListener) {
                    parallaxLayout.addListener((ParallaxListener)this);
                }
            }
        }
    }

    /**
     * True when the header area must cover the status bar inset itself: a non-contained screen
     * with no action bar padding and no header configuration.
     */
    private boolean needsHeaderInset() {
        return !isContained() && !needsInset() && !hasHeaderConfig();
    }

    /**
     * Keeps side and bottom padding but zeroes the top. When the screen needs a header inset and
     * the stored inset differs from the current system top inset, it goes through onIndexChanged()
     * so subclasses are told by afterInsetChanged().
     */
    private void applyPadding(View container) {
        container.setPadding(
                container.getPaddingLeft(),
                0,
                container.getPaddingRight(),
                container.getPaddingBottom());

        if(needsHeaderInset() && inset != SystemUiInsets.getTopInset()) {
            onIndexChanged(SystemUiInsets.getTopInset());
        }
    }

    // Hook for subclasses, called after the inset has changed.
    protected void afterInsetChanged() {
    }

    @Override
    public void onIndexChanged(int inset) {
        // Stored before the hook runs, so afterInsetChanged() and getInset() see the new value.
        this.inset = inset;
        afterInsetChanged();
    }

    public int getInset() {
        return inset;
    }

    protected void applyInset(View view) {
        se.lanteno.dynapp.helpers.ViewUtils.addPaddingTop(view, inset);
    }

    private boolean hasHeaderConfig() {
        return viewConfig != null && viewConfig.optJSONObject("header") != null;
    }

    /**
     * Resolves "height" through BindingResolver and parses it as dp; an empty or non-numeric value
     * gives 0. The fractional part is dropped before conversion to pixels, for example "48.7" is
     * converted as 48 dp.
     */
    private int resolveHeight(JSONObject fixed) {
        String text = BindingResolver.resolveString(getActivity(), fixed.optString("height"), null);

        double heightDp = 0;
        if(!TextUtils.isEmpty(text)) {
            try {
                heightDp = Double.parseDouble(text);
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Could not resolve height: " + text, nfe);
            }
        }

        return ViewUtils.dpToPx(getActivity(), (int)heightDp);
    }

    private boolean needsInset() {
        // True only for non-contained, non-dialog, non-drawer screens whose toolbar is not hidden;
        // these get action bar padding instead of a header inset.
        return !isContained() && !isToolbarHidden() && !isDialog() && !isDrawer();
    }

    /**
     * Standalone version of the scroll-container parallax setup in configureContainer, for
     * subclasses; it handles the background hand-over only for ParallaxScrollView.
     */
    protected void setupParallax(View container) {
        if(getScrollContainer() != null) {
            ViewGroup scroller = getScrollContainer();

            JSONObject header = viewConfig.optJSONObject("header");
            if (header != null) {
                parallaxLayout = (ParallaxLayout) container.findViewById(IdRes.parallaxLayout);
                parallaxLayout.setListView(scroller);

                parallaxLayout.setZoomEnabled(header.optBoolean("zoom", true));
                boolean parallax = header.optBoolean("parallax", false);
                parallaxLayout.setParallaxEnabled(parallax);

                if(scroller instanceof ParallaxScrollView) {
                    Drawable background = scroller.getBackground();

                    if(parallax) {
                        ViewUtils.setBackgroundCompat(scroller, null);
                    }
                    if(background != null) {
                        ((ParallaxScrollView)scroller).setScrollBackground(parallax ? background : null);
                    }
                }
            }
        }
    }

    /**
     * Sets top padding to the theme's action bar height plus offset, leaving padding unchanged
     * when the theme has no action bar size attribute. Example: 112 px bar and 60 px offset give
     * 172 px. Turning off clip-to-padding lets scrolled children draw inside that padded band.
     */
    protected void applyActionBarPadding(View container, int offset) {

        TypedValue tv = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        if (theme.resolveAttribute(AttrIds.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            container.setPadding(
                    container.getPaddingLeft(),
                    actionBarHeight + offset,
                    container.getPaddingRight(),
                    container.getPaddingBottom());

            if(container instanceof ViewGroup) {

                ((ViewGroup)container).setClipToPadding(false);
            }
        }
    }

    /**
     * Hook returning null by default; a non-null list makes configureContainer attach parallax to
     * it.
     */
    protected AbsListView getListView() { return null; }

    protected ViewGroup getScrollContainer() { return null; }

    protected boolean usesParallax() { return false; }

    /**
     * Themes non-contained screens. The vendor logo shows only without a background override, and
     * not for dialogs or tablet detail panes; an override hides it but keeps its space. The
     * layered background is then set and the "backgroundimage" from the configuration is loaded
     * into the image view, or cleared. Contained screens have the logo view removed entirely.
     */
    public void applyLayout(RelativeLayout view) {

        if(!isContained()) {

            ImageView logoView = (ImageView) view.findViewById(IdRes.vendorLogo);
            if (!hasBackgroundOverride()) {
                if (logoView != null && (!se.lanteno.dynapp.helpers.ViewUtils.isTablet(getActivity()) || viewModel.getHost().getAffinity() != ScreenType.DETAIL) && viewModel.getHost().getAffinity() != ScreenType.DIALOG) {
                    try {
                        logoView.setImageDrawable(dataBinder.loadImageDrawable(getActivity(), "vendorLogo"));
                        logoView.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Unable to set vendor icon");
                    }
                }
            } else {
                if (logoView != null) {
                    logoView.setVisibility(View.INVISIBLE);
                }
            }

            ViewUtils.setBackgroundCompat(view, buildBackgroundDrawable());

            try {
                String backgroundImage = getBackgroundImageKey();
                if(!TextUtils.isEmpty(backgroundImage)) {
                    this.backgroundImage.setImageDrawable(dataBinder.loadImageDrawable(getActivity(), backgroundImage));
                } else {
                    this.backgroundImage.setImageDrawable(null);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not load background image", e);
            }
        } else {
            view.removeView(view.findViewById(IdRes.vendorLogo));
        }
    }

    /**
     * Starts with the theme drawable for getBackgroundKey(). Without an override it becomes a
     * LayerDrawable holding that drawable, when present, and the centred theme "background" image
     * drawn on top; with an override the single theme drawable is returned, possibly null.
     */
    private Drawable buildBackgroundDrawable() {

        Drawable d = dataBinder.getBackgroundDrawable(getActivity(), getBackgroundKey());

        if(!hasBackgroundOverride()) {
            List<Drawable> layers = new ArrayList<>();
            if (d != null) {
                layers.add(d);
            }
            try {
                BitmapDrawable bd = (BitmapDrawable) dataBinder.loadImageDrawable(getActivity(), "background");
                if(bd != null) {
                    bd.setGravity(Gravity.CENTER);

                    layers.add(bd);
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not read background image", e);
            }



            d = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
        }

        return d;
    }

    private boolean hasBackgroundOverride() {
        JSONObject config = getConfig();
        return config != null && (config.has("background") || config.has("backgroundimage"));
    }

    protected String getBackgroundKey() {
        JSONObject config = getConfig();
        // Priority: the configured "background" value, then "backgroundDetail" for a tablet detail
        // pane, else "background".
        return config != null && config.has("background") ? config.optString("background") : isDetail() ? "backgroundDetail" : "background";
    }

    private String getBackgroundImageKey() {
        JSONObject config = getConfig();
        // The null fallback means a missing "backgroundimage" yields null, which applyLayout
        // treats as no image.
        return config != null ? config.optString("backgroundimage", null) : null;
    }

    /**
     * Hook for subclasses; returns false so the key is not consumed by default.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public String getRouteKey() {
        return viewModel.getHost().getParameter();
    }

    public String getContentString() {
        Object content = getContent();
        return content != null ? content.toString() : null;
    }

    protected ContentNode getContentList() {
        Object content = getContent();
        return content instanceof ContentNode ? (ContentNode)content : null;
    }

    /**
     * An array content is returned as is; a node content gives the array under
     * getItemContentKey(). Missing content or a missing key gives null, with a log message.
     */
    public ContentArray getItemsContent() {
        Object content = getContent();
        ContentArray items = null;
        if(content == null) {
            Log.d(LOG_TAG, "No content");
        }
        else if(content instanceof ContentArray) {
            items = (ContentArray) content;
        }
        else if(content instanceof ContentNode) {

            ContentNode map = (ContentNode) content;
            String key = getItemContentKey();
            try {
            items = map.getArray(key);
            } catch (ContentNotFoundException e) {
                Log.w(LOG_TAG, "No objects for key: " + key);
            }
        }

        return items;
    }

    protected String getItemContentKey() {
        // Defaults to "items" when the configuration names no key.
        return viewConfig != null && viewConfig.has("itemcontentkey") ? viewConfig.optString("itemcontentkey") : "items";
    }

    /**
     * Last loaded content, cached together with loadedContentKey; updateTitle() resolves against
     * it and reloadAll() clears it.
     */
    private Object loadedContent;
    private String loadedContentKey;

    /**
     * Finds a content key that exists in the page data store. It tries the configured "content"
     * and then the host content; if that key is null or not stored locally, it uses the host
     * parameter unless it starts with "config-", or the configured content. A candidate that still
     * is not local gives null.
     */
    public String resolveContentKey() {

        String contentKey = null;
        if (viewConfig != null) {
            contentKey = viewConfig.optString("content", null);
        }

        if (TextUtils.isEmpty(contentKey)) {
            contentKey = viewModel.getHost().getContent();
        }

        if (contentKey == null || !getPageContext().existsLocally(contentKey)) {
            if (viewModel.getHost().getParameter() != null && !viewModel.getHost().getParameter().startsWith("config-")) {
                contentKey = viewModel.getHost().getParameter();
            } else if (getConfig() != null) {
                contentKey = getConfig().optString("content", null);
            }

            if(!getPageContext().existsLocally(contentKey)) {
                contentKey = null;
            }
        }

        return contentKey;
    }

    /**
     * Chooses what getContent() loads. It takes the configured "content" or the host parameter,
     * dropping any "config-" key. With no key it falls back, in order, to the host content list
     * serialised as JSON, the host content string, and the host selection; a key is resolved
     * through BindingResolver. Example: parameter "config-main" without configured content ends
     * with the host content list.
     */
    public String resolveContentId() {

        String contentKey = null;
        if (viewConfig != null) {
            contentKey = viewConfig.optString("content", null);
        }
        if(contentKey == null) {
            contentKey = viewModel.getHost().getParameter();
        }

        if (contentKey != null && contentKey.startsWith("config-")) {
            contentKey = null;
        }

        String resolvedContentKey;
        if (TextUtils.isEmpty(contentKey)) {
            ContentArray list = viewModel.getHost().getContentList();
            if (list != null) {
                resolvedContentKey = list.toJson().toString();
            } else if (!TextUtils.isEmpty(viewModel.getHost().getContent())) {
                resolvedContentKey = viewModel.getHost().getContent();
            } else {
                resolvedContentKey = viewModel.getHost().getSelection();
            }

        } else {
            resolvedContentKey = BindingResolver.resolveString(getActivity(), contentKey, null);
        }

        return resolvedContentKey;
    }

    public Object getContent() {
        return loadContent(resolveContentId());
    }

    /**
     * Inline JSON ("{" or "[") is parsed on every call and not cached by key. Any other key is
     * loaded through the content source and cached until the key changes or the cache is cleared.
     * A parse or IO failure returns the key string itself, so callers must check the returned
     * type. Each fresh load refreshes the title.
     */
    protected Object loadContent(String contentKey) {
        if(contentKey == null) {
            return null;
        } else if(contentKey.startsWith("{") || contentKey.startsWith("[")) {
            try {
                loadedContent = parseContent(contentKey);
                loadedContentKey = null;
                updateTitle();
                return loadedContent;
            } catch(JSONException je) {
                return contentKey;
            }
        } else {
            try {
                if(loadedContent == null || !contentKey.equals(loadedContentKey)) {
                    synchronized (contentLock) {
                        // Only the load call holds the lock, the same lock loadContentProvider()
                        // uses while it swaps contentLoader.
                        loadedContent = contentLoader.load(contentKey);
                    }
                    updateTitle();
                    loadedContentKey = contentKey;
                }
                return loadedContent;
            } catch (IOException e) {
                return contentKey;
            }
        }
    }

    /**
     * Malformed JSON is returned as the raw string instead of an exception. loadContent only
     * passes strings that start with one of the two prefixes, so from there the final throw is not
     * reached.
     */
    private Object parseContent(String jsonContent) throws JSONException {

        if (jsonContent.startsWith("{")) {
            try {
                return new JsonContent(jsonContent);
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Could not parse content");
                return jsonContent;
            }
        } else if (jsonContent.startsWith("[")) {
            try {
                return new JsonContentArray(jsonContent);
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Could not parse content ", je);
                return jsonContent;
            }
        }

        throw new JSONException("Could not parse json");
    }

    /**
     * Same lookup as getItemsContent() for an explicit content key, using "items" when the sub-key
     * is null or empty. Because it goes through loadContent(), it replaces the fragment's cached
     * content with the one for this key.
     */
    protected ContentArray getSubContent(String contentKey, String key) {
        ContentArray result = null;
        Object content = loadContent(contentKey);
        if(content instanceof ContentArray) {
            result = ((ContentArray) content);
        }
        else if(content instanceof ContentNode) {
            ContentNode map = (ContentNode) content;
            String subKey = key != null && key.length() > 0 ? key : "items";
            try {
                result = map.getArray(subKey);
            } catch (ContentNotFoundException e) {
                Log.w(LOG_TAG, "No objects for key: " + subKey);
            }
        }

        return result;
    }

    /**
     * Created lazily with this fragment's session key; reloadAll() replaces it with a fresh
     * instance.
     */
    protected DynappDataStore getPageContext() {
        if(pageContext == null) {
            pageContext = new DynappDataStore(getActivity(), sessionKey);
        }
        return pageContext;
    }

    public boolean isContained() {
        return ScreenType.CONTAINED == viewModel.getHost().getAffinity();
    }

    public boolean isDrawer() {
        return ScreenType.DRAWER == viewModel.getHost().getAffinity();
    }

    private boolean isDialog() {
        return ScreenType.DIALOG == viewModel.getHost().getAffinity();
    }

    private boolean isDetail() {
        // Detail counts only on tablets; on phones a detail screen is treated like any other
        // screen.
        return se.lanteno.dynapp.helpers.ViewUtils.isTablet(getActivity()) && viewModel.getHost().getAffinity() == ScreenType.DETAIL;
    }

    protected boolean isStandalone() {
        return !isContained() && !isDrawer() && !isDialog();
    }

    protected boolean hasAppBar() {
        // Unlike isStandalone(), this also excludes tablet detail panes.
        return !isContained() && !isDrawer() && !isDetail() && !isDialog();
    }

    private String getFragmentTag(int containerId) {
        // Maps the two container ids to the shared static tags; any other id gives null.
        return IdRes.footerContainer == containerId ? footerFragmentTag
                : IdRes.headerContainer == containerId ? headerFragmentTag : null;
    }

    // Places a contained header or footer fragment in the given container, sized to the given height.
    private void attachFragment(View container, JSONObject config, int containerId, int height) {
        // An existing child fragment found by tag is kept and only its container's layout is
        // refreshed; a new one is built from the header or footer configuration as a contained
        // Action with this screen's Action as parent. Layout params go to the container in both
        // cases, aligned to the bottom or top of the RelativeLayout. The child transaction runs
        // only for a newly created fragment.
        View target = container.findViewById(containerId);
        if(target != null) {
            android.support.v4.app.Fragment existing = getChildFragmentManager().findFragmentByTag(getFragmentTag(containerId));
            android.support.v4.app.Fragment created = null;
            if(existing == null) {
                Action action = new Action.Builder().applyJson(getActivity(), config, getContentList(), false)
                        .setParentAction(getAction())
                        .setAffinity(ScreenType.CONTAINED)
                        .build(getActivity());
                created = UIBuilderFactory.getActionHandler(getActivity()).getDialogFragment(action);
            }

            if(existing == null && created == null) {
                Log.e(LOG_TAG, "Failed to create fragment");
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, height);
                if(IdRes.footerContainer == containerId) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else if(IdRes.headerContainer == containerId) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                target.setLayoutParams(params);

                if(existing == null) {
                    getChildFragmentManager().beginTransaction().replace(containerId, created, getFragmentTag(containerId)).commit();
                }
            }
        }
    }

    public JSONObject getConfig() {
        return viewConfig;
    }

    /**
     * Builds a hidden, full-width TextView with a 32 dp minimum height and 8 dp padding; the tag
     * lets bindings address it as "header" or "footer".
     */
    private TextView createTooltipView(int id, String tag) {
        TextView view = new TextView(getActivity());
        view.setId(id);
        view.setTag(tag);
        view.setVisibility(View.GONE);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        view.setMinHeight(ViewUtils.dpToPx(getActivity(), 32));
        int padding = ViewUtils.dpToPx(getActivity(), 8);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public ThemeResources getBindingHelper() {
        return dataBinder;
    }

    /**
     * Never null: a missing configuration or "layout" object gives an empty JSONObject.
     */
    protected JSONObject getLayoutConfig() {
        JSONObject config = getConfig();
        JSONObject layout;
        if(config != null) {
            layout = config.optJSONObject("layout");
            if(layout == null) {
                layout = new JSONObject();
            }
        } else {
            layout = new JSONObject();
        }
        return layout;
    }

    public ContentSource getContentLoader() {
        return contentLoader;
    }

    /**
     * Does nothing until both views exist, that is before onCreateView; the content is hidden only
     * when hidesContentWhileLoading() is true.
     */
    protected void showLoading() {
        if(progressBar != null && contentContainer != null) {
            progressBar.setVisibility(View.VISIBLE);
            if(hidesContentWhileLoading()) {
                contentContainer.setVisibility(View.GONE);
            }
        }
    }

    protected void hideLoading() {
        if(progressBar != null && contentContainer != null) {
            progressBar.setVisibility(View.GONE);
            if(hidesContentWhileLoading()) {
                contentContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    protected boolean hidesContentWhileLoading() {
        return true;
    }

    /**
     * The serial executor runs submitted jobs one at a time in order, so two loads never overlap.
     */
    protected void runInBackground(ContentLoader job) {
        new ContentLoadTask(job).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    protected String getConfigString(String path) {
        return JsonUtils.getStringByPath(viewConfig, path);
    }

    @Override
    public boolean check() {
        android.support.v4.app.Fragment f = getHeaderFragment();
        if (f instanceof ConditionCheck) {
            if(((ConditionCheck) f).check()) {
                return true;
            }
        }

        f = getFooterFragment();
        return f instanceof ConditionCheck && ((ConditionCheck) f).check();
    }

    private android.support.v4.app.Fragment getHeaderFragment() {
        return getChildFragmentManager().findFragmentByTag(headerFragmentTag);
    }

    private android.support.v4.app.Fragment getFooterFragment() {
        return getChildFragmentManager().findFragmentByTag(footerFragmentTag);
    }

    protected Action getAction() {
        return viewModel.getHost();
    }

    protected Toolbar getToolbar() {
        android.support.v4.app.FragmentActivity activity = getActivity();

        return activity instanceof ToolbarProvider ? ((ToolbarProvider) activity).getToolbar() : null;
    }

    protected boolean isToolbarHidden() {
        Toolbar toolbar = getToolbar();
        // False when there is no ToolbarProvider toolbar, so a missing toolbar counts as shown.
        return toolbar != null && toolbar.getVisibility() != View.VISIBLE;
    }

    protected ScreenType getDisplayMode() {
        // UNKNOWN without a host. A contained screen reports its resolved affinity when it has
        // one, otherwise the host's own affinity.
        return viewModel.getHost() != null? viewModel.getHost().getAffinity() == ScreenType.CONTAINED && viewModel.getHost().resolveAffinity() != null? viewModel.getHost().resolveAffinity() : viewModel.getHost().getAffinity() : ScreenType.UNKNOWN;
    }

    protected void applySeparators(ListView lv) {
        if(lv != null) {
            boolean showSeparators = true;
            JSONObject config = getConfig();
            if (config != null) {

                JSONObject layout = config.optJSONObject("layout");
                if (layout != null) {
                    // Separators are on by default; "showseparators" false removes the divider and
                    // its height, otherwise the theme divider is applied.
                    showSeparators = layout.optBoolean("showseparators", true);
                }
            }

            if (!showSeparators) {
                lv.setDivider(null);
                lv.setDividerHeight(0);
            } else {
                ThemeViewStyler.applyListDivider(getActivity(), getBindingHelper(), lv);
            }
        }
    }

    public EventBus getEventBus() {
        // Falls back to a no-op bus when the activity is not an EventBusProvider, so subscribing
        // and tracking calls stay harmless.
        return getActivity() instanceof EventBusProvider ? ((EventBusProvider)getActivity()).getEventBus() : EventBusHelper.NO_OP_EVENT_BUS;
    }

    @Override
    public void onThemeUpdated(String themeName) {
        reloadAll();
    }

    @Override
    public void refresh() {
        reloadAll();
    }

    /**
     * Clears cached content and the page data store, rereads the configuration (which may replace
     * the content source), updates the title and re-subscribes listeners. Unregistering first
     * keeps subscribers from being added twice.
     */
    private void reloadAll() {

        loadedContent = null;
        pageContext = new DynappDataStore(getActivity(), sessionKey);

        loadConfig();
        updateTitle();

        unregisterListeners();
        registerListeners();
    }

    private DynappDataStore pageContext;



    @Override
    public void onInsetChanged() {
        // The header height is updated before the padding, and both use the same current system
        // inset.
        updateHeaderHeight();


        if(needsInset()) {
            applyActionBarPadding(rootLayout, SystemUiInsets.getTopInset());
        } else {
            applyPadding(rootLayout);
        }

    }

    /**
     * Recomputes the header container height with the same rule as configureContainer: the
     * resolved height plus the top inset when action bar padding is not used.
     */
    private void updateHeaderHeight() {
        if(hasHeaderConfig()) {
            JSONObject header = viewConfig.optJSONObject("header");
            int resolvedHeight = resolveHeight(header);

            int height = resolvedHeight;
            height += (!needsInset() ? SystemUiInsets.getTopInset() : 0);

            View headerContainer = rootLayout.findViewById(IdRes.headerContainer);

            ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
            params.height = height;
            headerContainer.setLayoutParams(params);
        }
    }

    /**
     * Runs a ContentLoader off the main thread. onPreExecute and onPostExecute run on the main
     * thread: they bracket the work with the loading indicator for retryable loaders and call the
     * loader's onStart and onResult.
     */
    private class ContentLoadTask extends AsyncTask<Void, Void, Object> {

        private final ContentLoader loader;

        ContentLoadTask(ContentLoader loader) {
            this.loader = loader;
        }

        @Override
        protected void onPreExecute() {
            if(loader.isRetryable()) {
                showLoading();
            }

            loader.onStart();
        }

        @Override
        protected Object doInBackground(Void... params) {

            return loadInBackground(params);

        }

        /**
         * Separate from doInBackground so the work can be overridden; it simply delegates to the
         * loader's load().
         */
        protected Object loadInBackground(Void... args) {
            return loader.load();
        }

        @Override
        protected void onPostExecute(Object data) {

            if(loader.isRetryable()) {
                hideLoading();
            }

            // The result is passed on unchanged, including null.
            loader.onResult(data);
        }

    }




}
