/*
 * Runs a horizontal ticker that slides content cells to the left in a loop. onCreateView inflates
 * the ticker and reads its settings through getStateJson. isDirty then either waits for layout
 * through resolveContentUrl, which fixes cellWidth and cellLayoutParams, or tops up the row with
 * spareContainerFill and starts the loadConfig animation. Each animation end drops the first cell
 * and calls isDirty again, so cellIndex walks the content in a cycle while prerenderedView, filled
 * by PrerenderTask, supplies the next cell. The resumed flag gates restarts, and needsReload, set
 * on a theme change, makes the next cycle rebuild every cell.
 */
package se.lanteno.dynapp.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class TickerFragment extends DynappBaseFragment {

	private static final String TAG = TickerFragment.class.getSimpleName();
	
	/**
	 * Index in contentSource of the next item to render; it is always kept modulo the content
	 * size.
	 */
	private int cellIndex = 0;
	private LinearLayout tickerContainer = null;
	private ContentArray contentSource = null;
	
	private String cellLayout;
	private String detailAction = null;
	private String detailParameter = null;
    private String detailConfirm;
	private String detailConfig;
    private String detailContent;
	
    private boolean forwardContent;
	private ViewBinder itemBinder = null;
	/**
	 * Pixel width of each cell and the distance of each slide. It is set on first layout from
	 * cellWidthConfig in dp, or from the container width when that config is 0 or less.
	 */
	private int cellWidth;
	private int cellWidthConfig;
	private LinearLayout.LayoutParams cellLayoutParams;
	private LinearLayout spareContainer = null;
	/**
	 * Seconds per one-cell slide, read from "period".
	 */
	private double period = 5.0;
	
	// State variables
	private boolean resumed = false;
	
	// Cached views & settings
	private View cachedFirstView = null;
	private View prerenderedView = null;
	
	private Boolean needsReload = false; 
	
	private com.nineoldandroids.animation.AnimatorSet animatorSet = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void getStateJson() {
		// Restarts from the first item whenever the settings are reloaded.
		cellIndex = 0;
		JSONObject config = this.getConfig();
		if (config == null) {
			Log.e(TAG, "Unable to load configuration/content");
			return;
		}
		contentSource = getItemsContent();
		detailAction = config.optString("detailaction", null);
		// Unlike detailaction, these default to an empty string rather than null.
		detailParameter = config.optString("detailparameter");
        detailConfirm = config.optString("detailconfirm");
		detailConfig = config.optString("detailconfig", null);
		detailContent = config.optString("detailcontent", null);
		forwardContent = config.optBoolean("forwardcontent", false);

		period = config.optDouble("period", 5.0);
		cellWidthConfig = config.optInt("cellwidth", 0);
		if (config.has("layout")) {
			JSONObject layoutJson = config.optJSONObject("layout");
			if (layoutJson != null) {
				cellLayout = layoutJson.optString("cell");
			}
		}		
		if (config.has("itembindings")) {
			try {
				itemBinder = new ViewBinder(config.getJSONArray("itembindings"));
                // The binder's state is set to the current display mode.
                itemBinder.setState(getDisplayMode());
            } catch (JSONException e) {
				Log.e(TAG, "Could not load binder", e);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.resumed = true;
		// Starts the cycle only once the view exists and there is content to show; onPause cancels
		// it.
		if (tickerContainer != null && this.contentSource != null && this.contentSource.size() > 0)
			this.isDirty();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// resumed is cleared before cancel, so the end listener, if cancel triggers it, neither
		// removes a cell nor restarts the ticker.
		this.resumed = false;
		if (this.animatorSet != null)
			this.animatorSet.cancel();
	}

	public void isDirty(){
		// A width of 0 means the container is not laid out yet and cellWidth is unknown, so
		// resolveContentUrl waits for layout and then calls back here.
		if (this.tickerContainer != null && this.tickerContainer.getWidth() != 0) {
			spareContainerFill();
			loadConfig();
		} else {
			this.resolveContentUrl();
		}
	}
	
	// Slides every cell one cell width to the left; when done, drops the first cell and starts over
	private void loadConfig() {
        Set<com.nineoldandroids.animation.Animator> list = new HashSet<com.nineoldandroids.animation.Animator>();
        for(int i = 0; i < tickerContainer.getChildCount(); i++) {
            // Every child animates from 0. After the first child is removed, its siblings shift
            // left by one cell in the layout, and the reset translation leaves them exactly where
            // the previous slide ended.
            list.add(com.nineoldandroids.animation.ObjectAnimator.ofFloat(tickerContainer.getChildAt(i), "translationX", new float[]{0.0F, -cellWidth}));
        }

        animatorSet = new com.nineoldandroids.animation.AnimatorSet();
        animatorSet.playTogether(list);
        animatorSet.setInterpolator(new LinearInterpolator());
        // A period of 5.0 gives a 5000 ms slide; 2.5 gives 2500 ms.
        animatorSet.setDuration((long)(period * 1000.0));
        animatorSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                // Builds the next cell while the slide runs, so
                // spareContainerFill can use it.
                new PrerenderTask().execute();
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				// After a theme change every cell is cleared and rebuilt with the new settings;
				// otherwise only the cell that slid off is removed.
				if (needsReload && resumed) {
					needsReload = false;
					tickerContainer.removeAllViews();
					isDirty();
				} else if (resumed) {
	                tickerContainer.removeViewAt(0);
			        isDirty();
				}
            }
        });

        animatorSet.start();
	}
	
	private void spareContainerFill() {
		int reqWidth = ViewUtils.getDisplaySize(getActivity()).x;
        int allowedExtra = 1;
        // Keeps one cell more than fits across the display, so a cell is already in place when the
        // row slides. A display width of 1080 and a cellWidth of 400 give ceil(2.7)+1 = 4 cells,
        // so a row left with 3 after a removal gets 1 more.
        int totalCellCount = (int) (Math.ceil((float) reqWidth / cellWidth) + allowedExtra);
        int startCellCount = tickerContainer.getChildCount();
        int neededCells = totalCellCount - startCellCount;
        int failures = 0;
		for (int i = 0; i < neededCells; ++i) {
			try {
				final View cell;
                // The prerendered cell was built for the current cellIndex and is used at most
                // once.
                if (prerenderedView != null) {
                    cell = prerenderedView;
                    prerenderedView = null;
                } else {
                    cell = onOffsetChanged(cellIndex);
                }
				tickerContainer.addView(cell);
			} catch (JSONException e) {
				Log.e(TAG, "Could not create cell", e);
				// Retries this slot with the next item, since cellIndex still advances below,
				// until every item has failed once.
				if (++failures < this.contentSource.size())
					--i;
			}
			// Wraps to 0 after the last item, so the content repeats without end.
			cellIndex = (cellIndex + 1) % this.contentSource.size();
		}
	}
	
	private View onOffsetChanged(int offset) throws JSONException {		
		
		View cell = null;
		final ContentNode content = contentSource.getItem(offset);
		// When cachedFirstView is set, it is handed out once instead of creating a new cell.
		if (cachedFirstView != null) {
			cell = cachedFirstView;
			cachedFirstView = null;
		} else {
            cell = UIBuilderFactory.getActionHandler(getActivity()).createView(getActivity(), tickerContainer, cellLayout, AppResources.LayoutIds.page_ticker_image, itemBinder, content, null);
		}
        // Storing the item on the view lets the click listener read back the item this cell shows.
        cell.setTag(content);
        if (detailAction != null) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentNode selectedContent = (ContentNode) v.getTag();
                    Action.Builder actionBuilder = new Action.Builder();

                    // With forwardcontent the detail action receives the whole content array;
                    // otherwise its content is resolved from detailcontent against the tapped
                    // item.
                    if (forwardContent) {
                        actionBuilder.setContent(contentSource);
                    } else {
                        actionBuilder.setContent(getActivity(), detailContent, selectedContent);
                    }

                    actionBuilder.setAction(getActivity(), detailAction, selectedContent)
                            .setParameter(getActivity(), detailParameter, selectedContent)
                            .setConfirm(getActivity(), detailConfirm, selectedContent)
                            .setConfiguration(getActivity(), detailConfig, selectedContent)
                            .setSelection(selectedContent).buildAndPerform(getActivity());
                }
            });
        }

        // These shared params are cellWidth wide and full height. They are set in
        // resolveContentUrl, so cells can only be created after that first layout.
        cell.setLayoutParams(this.cellLayoutParams);

		return cell;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(AppResources.LayoutIds.ticker, (ViewGroup)v.findViewById(AppResources.IdRes.content), true); 

		this.tickerContainer = (LinearLayout)view.findViewById(AppResources.IdRes.tickerContainer);
		
		// Settings are read after tickerContainer is found; onResume then starts the cycle.
		this.getStateJson();
			
		return configureContainer(v);
	}

	private void resolveContentUrl() {
		if (this.tickerContainer != null) {
			// Resolve width
			this.tickerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout(){
					// The listener removes itself on its first call, so the width is computed once
					// per request.
					se.lanteno.dynapp.helpers.ViewUtils.removeLayoutListener(TickerFragment.this.tickerContainer.getViewTreeObserver(), this);
 
					int width = tickerContainer.getWidth();
					// A cellwidth of 150 is converted from dp to pixels. With 0, each cell spans
					// the whole container, so the ticker shows one item at a time.
					cellWidth = cellWidthConfig > 0 ? ViewUtils.dpToPx(getActivity(), cellWidthConfig) : width;
					cellLayoutParams = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT);

					isDirty();
				}
			});
		}
	}
	
	@Override
	public void onThemeUpdated(String item) {
		// The reload is deferred: the running slide finishes, and its end handler clears and
		// rebuilds the cells.
		this.needsReload = true;
		this.getStateJson();
	}

	public static class Factory implements ScreenProvider {
		@Override
        public Fragment createFragment(Action action) { return this.createTicker(action); }
		@Override
		public ScreenType getScreenType() { return ScreenType.MASTER; }
		public TickerFragment createTicker(Action action) { return (TickerFragment)DynappBaseFragment.attachAction(new TickerFragment(), action); }
	}
	
	/**
	 * doInBackground does nothing. The cell is built in onPostExecute on the main thread, after
	 * the slide has started.
	 */
	private class PrerenderTask extends AsyncTask<Void, Void, View> {
        @Override
        protected View doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(View view) {
            setPrerenderedView(prerenderCell());
        }

        protected View prerenderCell(Void... params) {
            // Tries each item at most once, moving cellIndex past items that throw. If every item
            // fails, null is returned and spareContainerFill builds the cells itself. A success
            // leaves cellIndex unchanged, because spareContainerFill advances it when it uses the
            // cell.
            for (int i = 0; i < contentSource.size(); ++i) {
                try {
                	return onOffsetChanged(cellIndex);
                } catch (JSONException e) {
                    cellIndex = (cellIndex + 1) % contentSource.size();
                }
            }
            return null;
        }

        protected void setPrerenderedView(View view) {
            prerenderedView = view;
        }
    }
}
