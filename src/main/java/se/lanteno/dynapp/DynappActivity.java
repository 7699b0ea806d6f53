package se.lanteno.dynapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import se.lanteno.dynapp.action.OpenLockActionHandler;
import se.lanteno.dynapp.action.RestartActionHandler;
import se.lanteno.dynapp.adapter.DefaultEventBus;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.SceneEventBus;
import se.lanteno.dynapp.fragment.UpdateListener;
import se.lanteno.dynapp.helpers.ViewUtils;
import se.lanteno.dynapp.host.ActivityDelegate;
import se.lanteno.dynapp.host.DrawerController;
import se.lanteno.dynapp.host.NotificationDialogHelper;
import se.lanteno.dynapp.host.RefreshScheduler;
import se.lanteno.dynapp.host.ShakeController;
import se.lanteno.dynapp.host.SplashScreen;
import se.lanteno.dynapp.host.StatusBarStyler;
import se.lanteno.dynapp.host.ThemeReceiver;
import se.lanteno.dynapp.image.ImageTargetTracker;
import se.lanteno.dynapp.view.DynappBaseFragment;

/**
 * The main activity. It shows the screen of its page (the action it was started with, else the
 * root action of root.json) in the master pane, a detail pane beside it on tablets and the left
 * drawer of root.json. The page comes from ActivityDelegate and survives recreation in
 * DynappActivityViewModel; the root activity also shows the splash, the notification message and
 * the open action.
 */
public class DynappActivity extends AppCompatActivity implements EventBusProvider, ToolbarProvider,
        UpdateListener, ImageTargetTracker.TargetTrackerProvider, ActionPolicy,
        ActivityDelegate.Listener, ThemeReceiver.ThemeListener {
    private static final String TAG = DynappActivity.class.getSimpleName();

    /**
     * Request code of the device credential prompt started by OpenLockActionHandler.
     */
    private static final int REQUEST_DEVICE_CREDENTIAL = 18909;

    /**
     * Width of the master pane beside the detail pane on tablets.
     */
    private static final int MASTER_PANE_WIDTH_DP = 320;

    private final ImageTargetTracker targetTracker = new ImageTargetTracker();

    private ActivityDelegate delegate;
    private SceneEventBus eventBus;
    private Toolbar toolbar;
    private StatusBarStyler statusBarStyler;
    private DrawerController drawerController;
    private SplashScreen splashScreen;
    private RefreshScheduler refreshScheduler;
    private ShakeController shakeController;
    private ThemeReceiver themeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The scene bus is ready before fragments restored by super.onCreate ask for it.
        EventBus applicationBus = getApplication() instanceof EventBusProvider
                ? ((EventBusProvider) getApplication()).getEventBus() : new DefaultEventBus();
        eventBus = new SceneEventBus(applicationBus, savedInstanceState);

        super.onCreate(savedInstanceState);

        delegate = new ActivityDelegate(this, this, getIntent(), savedInstanceState);

        setContentView(R.layout.dynapp_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        statusBarStyler = new StatusBarStyler(this);
        statusBarStyler.setupStatusBar();
        KeyboardResizer.attach(this);

        // Only a root activity has the left drawer.
        drawerController = new DrawerController(this, delegate.getRootGroup(), delegate.isRoot());
        drawerController.setupToolbar(toolbar);
        if (!drawerController.hasDrawer()) {
            ((DrawerLayout) findViewById(R.id.drawer_layout))
                    .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        themeReceiver = ThemeReceiver.createAndRegister(this, this);
        refreshScheduler = new RefreshScheduler(this);
        // A page opened by a shake does not listen for shakes itself.
        if (!delegate.isShakeAction()) {
            shakeController = new ShakeController(this);
        }

        if (delegate.getRootAction() == null) {
            Log.e(TAG, "No page to show, finishing.");
            finish();
            return;
        }

        applyRootConfig();
        setupPanes();

        if (savedInstanceState == null) {
            showPage();
            drawerController.showDrawerFragment(delegate.getDrawerTag());

            if (delegate.isRoot()) {
                // The splash shows the notification message when it is gone.
                splashScreen = new SplashScreen(this);
                if (delegate.getSplash() == null || !splashScreen.showSplash(delegate.getSplash())) {
                    NotificationDialogHelper.showNotificationDialog(this, new DynappDataStore(this));
                }
                new OpenActionTask(this).execute();
            }
        }
    }

    /**
     * Shows the screen of the page in the master pane.
     */
    private void showPage() {
        Fragment fragment = UIBuilderFactory.getActionHandler(this).getDialogFragment(delegate.getRootAction());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.master_container, fragment, delegate.getFragmentTag())
                    .commit();
        } else {
            Log.w(TAG, "No screen for " + delegate.getRootAction());
        }
    }

    /**
     * On a tablet a master page gets a fixed-width master pane and the detail pane beside it.
     */
    private void setupPanes() {
        if (hasDetailPane()) {
            View master = findViewById(R.id.master_container);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) master.getLayoutParams();
            params.width = (int) (MASTER_PANE_WIDTH_DP * getResources().getDisplayMetrics().density);
            params.weight = 0;
            master.setLayoutParams(params);
            findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
        }
    }

    private boolean hasDetailPane() {
        Action page = delegate.getRootAction();
        return page != null && page.getAffinity() == ScreenType.MASTER
                && ViewUtils.isTabletMode(this, page.getAffinity());
    }

    /**
     * Applies the page configuration: orientation, action bar, title and theme.
     */
    private void applyRootConfig() {
        statusBarStyler.applyConfig(delegate.getRootJson());
        delegate.applyOrientation();
        delegate.updateBanner();
        applyTheme();
    }

    private void applyTheme() {
        ThemeResources theme = ThemeManager.getTheme(this);
        statusBarStyler.applyTheme(theme);
        drawerController.applyStyles(theme);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerController.syncToggle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.registerActivity();
        delegate.registerConnectivity();
        DeepLinkHandler.dispatchPendingAction(this);
        refreshScheduler.start();
        if (shakeController != null) {
            shakeController.startListening();
        }
    }

    @Override
    protected void onPause() {
        if (shakeController != null) {
            shakeController.stopListening();
        }
        refreshScheduler.stop();
        delegate.unregisterConnectivity();
        delegate.unregisterActivity();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.saveState(outState);
        eventBus.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        if (splashScreen != null) {
            splashScreen.stopSound();
        }
        themeReceiver.unregister(this);
        delegate.releaseGroups();
        eventBus.release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerController.onConfigChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_CREDENTIAL) {
            OpenLockActionHandler.onDeviceCredentialResult(resultCode, requestCode);
        }
    }

    /**
     * Closes an open drawer, else goes back as usual.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerController.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Whether this activity shows the view with the given view id, in either pane.
     *
     * @return true if the view is here, so the activity stays open
     */
    public boolean dispatchFragmentAction(String viewId) {
        String[] tags = {delegate.getFragmentTag(), delegate.getDetailTag()};
        for (String tag : tags) {
            Fragment fragment = ActivityDelegate.findFragment(this, tag);
            if (fragment instanceof DynappBaseFragment
                    && TextUtils.equals(viewId, ((DynappBaseFragment) fragment).getViewId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the detail pane, which then shows its default (blank) content.
     */
    public void openDefaultDetail() {
        Fragment detail = ActivityDelegate.findFragment(this, delegate.getDetailTag());
        if (detail != null) {
            getSupportFragmentManager().beginTransaction().remove(detail).commit();
        }
    }

    /**
     * @return the title of the page, used e.g. as the subject when sharing
     */
    public String getActionId() {
        Action page = delegate.getRootAction();
        return page != null ? page.getTitle() : null;
    }

    /* ActionPolicy: a detail page opens in the detail pane of a tablet. */
    @Override
    public boolean canPerform(Action action) {
        return action.getAffinity() == ScreenType.DETAIL && hasDetailPane();
    }

    @Override
    public boolean canShow(Action action) {
        Fragment fragment = UIBuilderFactory.getActionHandler(this).getDialogFragment(action);
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, fragment, delegate.getDetailTag())
                .commit();
        return true;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void refreshToolbar() {
        if (statusBarStyler == null) {
            return;
        }
        statusBarStyler.applyTheme(ThemeManager.getTheme(this));
        drawerController.syncToggle();
    }

    @Override
    public ImageTargetTracker getTargetTracker() {
        return targetTracker;
    }

    /* UpdateListener: an action is about to run from this activity. */
    @Override
    public void onUpdated() {
        drawerController.closeDrawer();
    }

    /* ActivityDelegate.Listener */
    @Override
    public void onRegistered() {
        // The page configuration changed.
        applyRootConfig();
    }

    @Override
    public void onUnregistered() {
        // root.json changed: the root page restarts the app into the new root action (as after
        // switch-app).
        drawerController.reload();
        if (shakeController != null) {
            shakeController.loadShakeConfig();
        }
        if (delegate.isRoot()) {
            RestartActionHandler.restartApp(this);
        }
    }

    @Override
    public void onRefresh() {
        // dynapp-notification.json changed.
        if (delegate.isRoot()) {
            NotificationDialogHelper.showNotificationDialog(this, new DynappDataStore(this));
        }
    }

    /* ThemeReceiver.ThemeListener */
    @Override
    public void onThemeChanged() {
        applyTheme();
    }
}
