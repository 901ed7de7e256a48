/*
 * Base screen for the app's connected activities: it builds a navigation drawer, fades content in
 * and out around screen switches, and hides or shows the toolbar, header and status bar colour as
 * a list scrolls. The drawer is set up in onPostCreate and filled from the connected device's
 * content providers, then the fixed Apps and Settings entries; onConnected refreshes it, or
 * finishes the activity when the device offers no HUMAX CAST api. Scroll events go from
 * OnScrollAdapter through onMainContentScrolled into an accumulated signal, and
 * autoShowOrHideActionBar starts the colour and header animations only when the visible state
 * actually changes.
 */
package com.welvavik.humaxcast;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.humaxcast.model.h1de.ArdMediathekActivity;
import com.welvavik.humaxcast.model.videociety.VideoCietyActivity;
import com.welvavik.humaxcast.widget.ClickableImageView;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.LUtils;
import com.welvavik.util.Log;
import com.welvavik.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class HumaxCastActivity extends AnymoteBaseActivity {
    
    /**
     * Animation and delay lengths in milliseconds; the fade-out is shorter than the launch delay,
     * so main content is already transparent when the next activity starts.
     */
    private static final int MAIN_CONTENT_FADEOUT_DURATION = 150;
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;
    private static final int HEADER_HIDE_ANIM_DURATION = 300;

    /**
     * Interpolates colours channel by channel, so the status bar fades smoothly instead of
     * stepping through unrelated packed int values.
     */
    private static final TypeEvaluator ARGB_EVALUATOR = new ArgbEvaluator();

    /**
     * Auto-hide state: sensitivity caps each scroll step and is the threshold the signal must
     * reach; minY is the scroll position below which the bar is always shown; signal is the
     * accumulated signed scroll distance.
     */
    private boolean mActionBarAutoHideEnabled = false;
    private int mActionBarAutoHideSensivity = 0;
    private int mActionBarAutoHideMinY = 0;
    private int mActionBarAutoHideSignal = 0;
    /**
     * Current bar state, compared in autoShowOrHideActionBar so animations run only on real
     * transitions.
     */
    private boolean mActionBarShown = true;
    private OnScrollAdapter mOnScrollAdapter;

    private ObjectAnimator mStatusBarColorAnimator;

    private DrawerLayout mDrawerLayout;
    private Handler mHandler;
    private Toolbar mActionBarToolbar;
    private ValueAnimator mHeaderBarAnimator;
    private ViewGroup mDrawerItemsListContainer;
    private View mHideableHeaderView;
    private List<NavDrawerItem> mNavDrawerItems;
    /**
     * Run once and then cleared by the drawer listener when the drawer finishes closing.
     */
    private Runnable mDeferredOnDrawerClosedRunnable;
    private ViewGroup mNavDrawer;

    /**
     * The themed colour stays fixed; the normal colour can be replaced through
     * setNormalStatusBarColor and is the visible end of every status bar animation.
     */
    private int mThemedStatusBarColor;
    private int mNormalStatusBarColor;

    /**
     * Returned when no drawer item matches the current activity; user item ids start at 100, clear
     * of the fixed ids 10 and 11.
     */
    protected static final int NAVDRAWER_ID_NULL = 0;
    protected static final int NAVDRAWER_ID_USER = 100;

    protected static final NavDrawerItem NAVDRAWER_ITEM_APPS = new NavDrawerItem(10)
            .setActivity(AppsActivity.class)
            .setIcon(R.drawable.ic_menu_apps)
            .setTitle(R.string.home_apps);
    /**
     * Settings is the only special item: it launches at once without finishing this activity,
     * while every other item replaces it.
     */
    protected static final NavDrawerItem NAVDRAWER_ITEM_SETTINGS = new NavDrawerItem(11) {
        public boolean isSpecialItem() {
            return true;
        };
    }.setActivity(SettingsActivity.class)
     .setIcon(R.drawable.ic_menu_settings)
     .setTitle(R.string.drawer_settings);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.trace();

        // Posts the delayed activity launch made when a drawer item is clicked.
        mHandler = new Handler();

        // Set up the action bar
        setTitle("");
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        
        mThemedStatusBarColor = getResources().getColor(R.color.van_primary_dark);
        mNormalStatusBarColor = mThemedStatusBarColor;
    }

    /**
     * Runs after the subclass's onCreate has set its content view, so the drawer, content and
     * button lookups below can find their views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Setup the navigation drawer
        setupNavDrawer();
        
        // Fade in the main content
        final View mainContent = findViewById(R.id.main_content);
        if (mainContent != null) {
            // Content starts transparent and fades in over 250 ms, matching the fade-out done
            // before a drawer launch.
            mainContent.setAlpha(0);
            mainContent.animate().alpha(1).setDuration(MAIN_CONTENT_FADEIN_DURATION);
        } else {
            Log.w("No view with ID main_content to fade in.");
        }
        
        final View fab = findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setClickable(true);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToRemote();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onConnected(ICommandSender cmdSender, HumaxCast api) {
        // A null api means the connected device does not offer HUMAX CAST, so this screen closes;
        // otherwise the device name and provider items are refreshed, since the providers depend
        // on the api.
        super.onConnected(cmdSender, api);
        Log.trace();

        if (api == null) {
            Log.i("Newly connected device does not support HUMAX CAST!");
            finish();
        } else {
            updateConnectionInfo();
            updateNavDrawerItems();
        }
    }

    /**
     * Looks the toolbar up once and installs it as the support action bar; if the view is missing
     * it stays null and the lookup is retried on the next call. setupNavDrawer reads the field
     * directly, so the drawer icon is only set if this was called before onPostCreate.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    private void initActionBarAutoHide() {
        mActionBarAutoHideEnabled = true;
        mActionBarAutoHideMinY = getResources().getDimensionPixelSize(
                R.dimen.action_bar_auto_hide_min_y);
        mActionBarAutoHideSensivity = getResources().getDimensionPixelSize(
                R.dimen.action_bar_auto_hide_sensivity);
    }

    /**
     * Uses a threshold of three items: while the first visible item index is below it, the bar is
     * kept shown.
     */
    protected void enableActionBarAutoHide(final AbsListView listView) {
        final int listViewHeaderCount = 3;
        enableActionBarAutoHide(listView, listViewHeaderCount);
    }

    /**
     * Replaces any scroll listener already set on the list; with a null list auto-hide is still
     * enabled but no scroll events arrive.
     */
    protected void enableActionBarAutoHide(final AbsListView listView, int itemsThreshold) {
        initActionBarAutoHide();
        if(listView != null) {
            mOnScrollAdapter = new OnScrollAdapter(itemsThreshold);
            listView.setOnScrollListener(mOnScrollAdapter);
        }
    }
    
    /**
     * Makes the next scroll callback only resync the remembered first item, then forces the bar
     * visible, so a list reset does not read as a scroll.
     */
    protected void refreshActionBarAutoHide() {
        Log.trace();
        if(mOnScrollAdapter != null) mOnScrollAdapter.ignoreFirstScrollEvent();
        autoShowOrHideActionBar(true);
    }

    /**
     * Each step is clamped to plus or minus the sensitivity and zero steps are dropped. Example
     * with sensitivity 40: scrolling down gives +40 on a zero signal, product of signs 0, so
     * signal becomes 40 and the bar hides unless currentY is under minY; a later upward step gives
     * -40, signs differ, so signal resets to -40, which reaches -40 and shows the bar.
     */
    private void onMainContentScrolled(int currentY, int deltaY) {
        if (deltaY > mActionBarAutoHideSensivity) {
            deltaY = mActionBarAutoHideSensivity;
        } else if (deltaY < -mActionBarAutoHideSensivity) {
            deltaY = -mActionBarAutoHideSensivity;
        } else if (deltaY == 0) {
            return;
        }
        
        if (Math.signum(deltaY) * Math.signum(mActionBarAutoHideSignal) < 0) {
            // deltaY is a motion opposite to the accumulated signal, so reset signal
            mActionBarAutoHideSignal = deltaY;
        } else {
            // add to accumulated signal
            mActionBarAutoHideSignal += deltaY;
        }

        boolean shouldShow = currentY < mActionBarAutoHideMinY
                || (mActionBarAutoHideSignal <= - mActionBarAutoHideSensivity);
        autoShowOrHideActionBar(shouldShow);
    }
    
    /**
     * Ignores repeated requests for the state already shown, so scroll events do not restart
     * running animations.
     */
    protected void autoShowOrHideActionBar(boolean show) {
        if (show == mActionBarShown) {
            return;
        }

        Log.d(Log.Trace.here()+": show?"+show);
        
        mActionBarShown = show;
        onActionBarAutoShowOrHide(show);
    }

    /**
     * Cancels any running status bar animation first so two animators do not write the same
     * property. With a drawer layout the drawer's statusBarBackgroundColor is animated and redrawn
     * each frame; otherwise the statusBarColor property of mLUtils is animated. Showing goes from
     * black to the normal colour and hiding the reverse, over 250 ms.
     */
    protected void onActionBarAutoShowOrHide(boolean shown) {
        if (mStatusBarColorAnimator != null) {
            mStatusBarColorAnimator.cancel();
        }

        mStatusBarColorAnimator = ObjectAnimator.ofInt((mDrawerLayout != null) ?
                mDrawerLayout : (mLUtils), (mDrawerLayout != null) ?
                "statusBarBackgroundColor" : "statusBarColor",
                        shown ? Color.BLACK : mNormalStatusBarColor,
                        shown ? mNormalStatusBarColor : Color.BLACK)
                .setDuration(250);
        
        if (mDrawerLayout != null) {
            mStatusBarColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    ViewCompat.postInvalidateOnAnimation(mDrawerLayout);
                }
            });
        }

        mStatusBarColorAnimator.setEvaluator(ARGB_EVALUATOR);
        mStatusBarColorAnimator.start();

        if (mHeaderBarAnimator != null) {
            mHeaderBarAnimator.cancel();
        }

        // The header slides up by its bottom edge and fades out, or slides back to zero and fades
        // in; a parallel int animator reports the header height shrinking or growing to
        // onHeaderBarSlide with the same duration and interpolator.
        if (mHideableHeaderView != null) {
            if(shown) {
                mHeaderBarAnimator = ValueAnimator.ofInt(0, mHideableHeaderView.getHeight());
                mHideableHeaderView.animate()
                    .translationY(0)
                    .alpha(1)
                    .setDuration(HEADER_HIDE_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
            } else {
                mHeaderBarAnimator = ValueAnimator.ofInt(mHideableHeaderView.getHeight(), 0);
                mHideableHeaderView.animate()
                    .translationY(-mHideableHeaderView.getBottom())
                    .alpha(0)
                    .setDuration(HEADER_HIDE_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
            }
            
            mHeaderBarAnimator.setDuration(HEADER_HIDE_ANIM_DURATION);
            mHeaderBarAnimator.setInterpolator(new DecelerateInterpolator());
            mHeaderBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    onHeaderBarSlide((Integer) animation.getAnimatedValue());
                }
            });
            
            mHeaderBarAnimator.start();
        }
    }

    /**
     * Called on every frame of the header animation with the current visible height; the default
     * only logs it.
     */
    protected void onHeaderBarSlide(int slideHeight) {
        Log.w(Log.Trace.here() + ":" + slideHeight);
    }

    public int getThemedStatusBarColor() {
        return mThemedStatusBarColor;
    }

    /**
     * Applies the colour to the drawer at once; it also becomes the end colour of later auto-hide
     * animations.
     */
    public void setNormalStatusBarColor(int color) {
        mNormalStatusBarColor = color;
        if (mDrawerLayout != null) {
            mDrawerLayout.setStatusBarBackgroundColor(mNormalStatusBarColor);
        }
    }
    
    protected void setHideableHeaderView(View headerView) {
        mHideableHeaderView = headerView;
    }

    /**
     * Stops quietly if the layout has no drawer_layout or no navdrawer view; then the item
     * container is never set and later item updates do nothing.
     */
    private void setupNavDrawer() {
        Log.trace();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }
        
        mDrawerLayout.setStatusBarBackground(R.color.van_primary_dark);
        mNavDrawer = (ViewGroup)mDrawerLayout.findViewById(R.id.navdrawer);
        if (mNavDrawer == null) {
            return;
        }

        if (LUtils.hasL()) {
            // On L and later the connection info area is padded down by the status bar height.
            View actionBarOverlay = mDrawerLayout.findViewById(R.id.connection_info);
            actionBarOverlay.setPadding(0, UiUtils.getStatusBarHeight(this), 0, 0);
        }
        
        if (mActionBarToolbar != null) {
            mActionBarToolbar.setNavigationIcon(R.drawable.btn_menu);
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            });
        }

        // set up navigation drawer
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            // A pending deferred action runs before the state callback and is cleared so it fires
            // only once.
            @Override
            public void onDrawerClosed(View drawerView) {
                if (mDeferredOnDrawerClosedRunnable != null) {
                    mDeferredOnDrawerClosedRunnable.run();
                    mDeferredOnDrawerClosedRunnable = null;
                }
                onNavDrawerStateChanged(false, false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onNavDrawerStateChanged(true, false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The drawer counts as animating whenever its state is not idle, such as while
                // dragging or settling.
                onNavDrawerStateChanged(isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                onNavDrawerSlide(slideOffset);
            }
        });
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ClickableImageView backButton = (ClickableImageView) mNavDrawer.findViewById(R.id.btn_back);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNavDrawer();
            }
        });

        // The item list is created here, so updateNavDrawerItems from onConnected works only after
        // this has run.
        updateConnectionInfo();
        createNavDrawerItems();
    }

    /**
     * Fills in the name and sets the connected background only when a recent device exists; with
     * none the drawer keeps its layout defaults.
     */
    private void updateConnectionInfo() {
        RemoteDevice connectedDevice = null;
        if ((connectedDevice = getRecentlyConnectedDevice()) != null) {
            if (mNavDrawer != null) {
                RobotoTextView deviceNameText = (RobotoTextView) mNavDrawer
                        .findViewById(R.id.device_name);
                if (deviceNameText != null) {
                    deviceNameText.setText(connectedDevice.getName());
                }

                View connectionView = mNavDrawer.findViewById(R.id.connection);
                if (connectionView != null) {
                    connectionView.setBackgroundResource(R.drawable.ic_connect_on);
                }
            }
        }
    }

    /**
     * Opening the drawer forces the action bar visible when auto-hide is in use.
     */
    protected void onNavDrawerStateChanged(boolean isOpen, boolean isAnimating) {
        if (mActionBarAutoHideEnabled && isOpen) {
            autoShowOrHideActionBar(true);
        }
    }

    protected void onNavDrawerSlide(float offset) {
    }

    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void openNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    private void createNavDrawerItems() {
        Log.trace();

        mNavDrawerItems = new ArrayList<NavDrawerItem>();
        mDrawerItemsListContainer = (ViewGroup) findViewById(R.id.navdrawer_items_list);

        // set up menu items
        updateNavDrawerItems();
    }

    /**
     * Rebuilds all rows from scratch each call: provider items first, then Apps and Settings, in
     * that view order. It returns early when the drawer was never set up, before the item list
     * would be touched.
     */
    private void updateNavDrawerItems() {
        if (mDrawerItemsListContainer == null)
            return;

        mDrawerItemsListContainer.removeAllViews();
        mNavDrawerItems.clear();

        // add content items
        List<NavDrawerItem> providers = populateNavDrawerItems();
        if (providers != null && providers.size() > 0) {
            mNavDrawerItems.addAll(providers);
         } 

        // add standard items
        mNavDrawerItems.add(NAVDRAWER_ITEM_APPS);
        mNavDrawerItems.add(NAVDRAWER_ITEM_SETTINGS);

        for (final NavDrawerItem item : mNavDrawerItems) {
            View view = item.getView(this, mDrawerItemsListContainer);
            view.setClickable(true);
            // Each row's listener carries its own item, so a click reports that item to
            // onNavDrawerItemClicked.
            view.setOnClickListener(new UiUtils.OnViewClickListener<NavDrawerItem>(item) {
                @Override
                public void onClick(View view, NavDrawerItem arg) {
                    onNavDrawerItemClicked(arg);
                }
            });
            mDrawerItemsListContainer.addView(view);
        }
    }

    /**
     * Items exist only when the drawer was set up, so mDrawerLayout is set whenever this runs.
     * Clicking the current screen only closes the drawer; Settings starts at once; other items
     * start after 250 ms while the content fades out over 150 ms, letting the close animation
     * play.
     */
    private void onNavDrawerItemClicked(final NavDrawerItem item) {
        Log.d("onNavDrawerItemClicked: " + item.getId());
        if (item.getId() == getSelfNavDrawerItemId()) {
            // already here
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }
        
        if (item.isSpecialItem()) {
            goToNavDrawerItem(item);
        } else {
            // launch the target Activity after a short delay, to allow
            // the close animation to play
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNavDrawerItem(item);
                }
            }, NAVDRAWER_LAUNCH_DELAY);

            // fade out the main content
            View mainContent = findViewById(R.id.main_content);
            if (mainContent != null)
                mainContent.animate().alpha(0).setDuration(MAIN_CONTENT_FADEOUT_DURATION);
        }
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Non-special items finish this activity after starting the target; for Settings this one
     * stays behind it with the bar shown.
     */
    private void goToNavDrawerItem(final NavDrawerItem item) {
        Log.d("goToNavDrawerItem: " + item.getId());

        item.start(this);
        
        if (!item.isSpecialItem()) {
            // the started activity replaces this one
            finish();
        } else {
            autoShowOrHideActionBar(true);
        }
    }

    /**
     * Shows the bar before the blurred background is captured, and passes the bitmap to the remote
     * screen only if one was made.
     */
    protected void goToRemote() {
        Log.trace();

        autoShowOrHideActionBar(true);
        Intent remoteIntent = new Intent(this, RemoteActivity.class);
        Bitmap bmp = UiUtils.createBlurBackground(this);
        if (bmp != null) remoteIntent.putExtra(RemoteActivity.KEY_BACKGROUND, bmp);

        startActivity(remoteIntent);
    }

    /**
     * Returns null when no HUMAX CAST api is available. Ids start at 100 and grow only for
     * recognised providers, while cpOrder counts every provider. Example: providers VIDEOCIETY
     * then ARD_MEDIATHEK give VideoCiety id 100 with the home icon and ARD id 101 with the
     * contents icon; if the first provider is unknown, no item gets the home icon.
     */
    private List<NavDrawerItem> populateNavDrawerItems() {
        List<NavDrawerItem> items = null;

        if (getHumaxCast() != null) {
            int id = NAVDRAWER_ID_USER;
            items = new ArrayList<NavDrawerItem>();

            int cpOrder = 0; // order of content provider
            for (HumaxCast.ContentProvider cp : getHumaxCast().getContentProviders()) {
                int iconRes = cpOrder == 0 ? R.drawable.ic_menu_cast_home : R.drawable.ic_menu_cast_contents;
                switch (cp) {
                case ARD_MEDIATHEK:
                    items.add(new NavDrawerItem(id++)
                            .setActivity(ArdMediathekActivity.class)
                            .setIcon(iconRes)
                            .setTitle(R.string.ard_mediatheck));
                    break;
                case VIDEOCIETY:
                    items.add(new NavDrawerItem(id++)
                            .setActivity(VideoCietyActivity.class)
                            .setIcon(iconRes)
                            .setTitle(R.string.video_ciety));
                    break;
                default:
                    break;
                }
                ++cpOrder;
            }
        }

        return items;
    }

    /**
     * Matches the exact runtime class, so a subclass of an item's activity does not count as that
     * item; returns 0 when nothing matches.
     */
    protected int getSelfNavDrawerItemId() {
        for (NavDrawerItem item : mNavDrawerItems) {
            if (item.clazz.equals(this.getClass()))
                return item.getId();
        }
        return NAVDRAWER_ID_NULL;
    }

    /**
     * Drawer entry built by chained setters that each return the same item; zero icon or title
     * means unset.
     */
    public static class NavDrawerItem {
        private int id;
        private int iconId;
        private int titleId;
        private Class<? extends AnymoteBaseActivity> clazz;

        public NavDrawerItem(int id) {
            this.id = id;
        }

        public NavDrawerItem setActivity(Class<? extends AnymoteBaseActivity> clazz) {
            this.clazz = clazz;
            return this;
        }

        public NavDrawerItem setTitle(int resId) {
            titleId = resId;
            return this;
        }

        public NavDrawerItem setIcon(int resId) {
            iconId = resId;
            return this;
        }

        public int getId() {
            return id;
        }

        /**
         * Inflated without attaching, since updateNavDrawerItems adds the view itself; a zero icon
         * hides the image and a zero title leaves the layout's text.
         */
        public View getView(HumaxCastActivity activity, ViewGroup container) {
            View v = activity.getLayoutInflater().inflate(
                    R.layout.layout_navdrawer_item, container, false);
            if (v != null) {
                ImageView iconView = (ImageView) v.findViewById(com.welvavik.rcu.R.id.icon);
                if (iconId != 0) {
                    iconView.setImageResource(iconId);
                } else {
                    iconView.setVisibility(View.GONE);
                }

                TextView titleView = (TextView) v.findViewById(com.welvavik.rcu.R.id.title);
                if (titleId != 0) {
                    titleView.setText(titleId);
                }
            }
            return v;
        }

        public boolean isSpecialItem() {
            return false;
        }

        /**
         * Does nothing without a target class; non-special items launch without a transition so
         * the swap follows the content fade-out.
         */
        public void start(HumaxCastActivity activity) {
            if (clazz != null) {
                Intent intent = new Intent(activity, clazz);
                if (!isSpecialItem()) {
                    // setFlags replaces any flags on the intent instead of adding to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Turns list scrolling into steps for onMainContentScrolled using only the first visible item
     * index, not pixel offsets; a change of item counts as one full step, clamped later to the
     * sensitivity.
     */
    private class OnScrollAdapter implements AbsListView.OnScrollListener {
        final boolean VERBOSE = false;
        int itemsThreshold;
        /**
         * Last seen first visible item, last scroll state, and the sign of the last accepted item
         * change, which is cleared when scrolling goes idle.
         */
        int lastFvi = 0;
        int lastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        int lastScrollDirection = 0;
        boolean ignoreFirstScrollEvent = false;

        public OnScrollAdapter(int itemsThreshold) {
            this.itemsThreshold = itemsThreshold;
        }

        public OnScrollAdapter() {
            this(3);
        }
        
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            if (VERBOSE) {
                Log.d("onScrollStateChanged()" + scrollState);
            }
            // Resetting the direction at idle lets the next gesture start in either direction
            // without being taken for a reversal.
            lastScrollState = scrollState;
            if (lastScrollState == SCROLL_STATE_IDLE) {
                if (VERBOSE) {
                    Log.d("scrolling idle");
                }
                lastScrollDirection = 0;
            }
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (ignoreFirstScrollEvent) {
                if (VERBOSE) {
                    Log.d("onScroll() - ignoring first scroll event");
                }
                lastFvi = firstVisibleItem;
                ignoreFirstScrollEvent = false;
                return;
            }

            // Scroll callbacks while idle, such as from layout or data changes, only resync the
            // remembered item.
            if (lastScrollState == SCROLL_STATE_IDLE) {
                if (VERBOSE) {
                    Log.d("onScroll() - scroll state is idle. ignoring.");
                }
                lastFvi = firstVisibleItem;
                return;
            }

            int deltaY = 0;
            if (lastFvi == firstVisibleItem) {
                if (VERBOSE) {
                    Log.d("onScroll():delta by view.top()");
                }
                deltaY = 0;
            } else {
                if (VERBOSE) {
                    Log.d("onScroll():delta by fvi");
                }
                // different item
                deltaY = lastFvi < firstVisibleItem ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            }

            if (deltaY != 0) {
                // currentY is 0 below the item threshold and maximal above it, so the bar is
                // forced visible near the top when minY is positive and left to the signal further
                // down.
                int currentY = (firstVisibleItem < itemsThreshold) ? 0 : Integer.MAX_VALUE;
                // Positive direction means the first visible item moved back toward the top,
                // negative means it moved down the list.
                int direction = lastFvi - firstVisibleItem;
                // During a fling, an item change opposite to the last accepted one is dropped and
                // lastFvi is left unchanged.
                if (lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        && lastScrollDirection != 0 && direction != 0
                        && (direction < 0) != (lastScrollDirection < 0)) {

                    if (VERBOSE) {
                        Log.d("lastScrollState:" + lastScrollState + ", lastScrollDirection:"
                                + lastScrollDirection + ", direction:" + direction);
                    }
                    // direction reversed during a fling; ignore this event
                    Log.w("abnormal scrolling...");
                } else {
                    if (direction != 0) {
                        lastScrollDirection = direction;
                    }
                    // While the header is sliding, item changes are only recorded so the animation
                    // is not interrupted by a new one.
                    if (mHeaderBarAnimator != null
                          && (mHeaderBarAnimator.isStarted() || mHeaderBarAnimator.isRunning())) {
                        if (VERBOSE) {
                            Log.d("onScroll():mHeaderBarAnimator is started");
                        }
                        lastFvi = firstVisibleItem;
                    } else {
                        if (VERBOSE) {
                            Log.d("onScroll():headerbar animator is not started");
                        }
                        
                        // Moving up sends the minimum value, which clamps to minus the sensitivity
                        // and shows the bar; moving down sends the maximum, which clamps to plus
                        // the sensitivity.
                        deltaY = (direction > 0) ? Integer.MIN_VALUE :
                            (lastFvi != firstVisibleItem) ? Integer.MAX_VALUE : 0;
                        onMainContentScrolled(currentY, deltaY);
                        lastFvi = firstVisibleItem;
                    }
                }
            } else {
                if (VERBOSE) {
                    Log.d("onScroll():delta is 0");
                }
                lastFvi = firstVisibleItem;
            }
        }

        /**
         * Set by refreshActionBarAutoHide; cleared by the next onScroll call, which then only
         * records the first visible item.
         */
        public void ignoreFirstScrollEvent() {
            ignoreFirstScrollEvent = true;
        }
    }
}
