/*
 * Shows the receiver's app lists as swipeable pages, one page per list, and launches an app when
 * one is tapped. Once the base activity reports a connection, the lists are fetched asynchronously
 * a single time. They are then sorted by category weight, and the pager and tabs are rebuilt.
 * Scroll events reported to this activity are forwarded to whatever listener the base class's
 * action-bar auto-hide installs. The header bar's slide offset is mirrored onto the sub-content
 * container so both move together.
 */
package com.welvavik.humaxcast;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsActivity extends HumaxCastActivity implements
AbsListView.OnScrollListener, AppsFragment.OnAppClickListener {

    private PagerSlidingTabStrip    mTabs = null;
    private ViewPager        mPager = null;
    private AppsPagerAdapter mPagerAdapter;
    /**
     * Listener captured from enableActionBarAutoHide in onPostCreate; null until then, so the
     * scroll callbacks below do nothing before it is set.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    private List<HumaxCast.AppList> mAppLists;
    private ViewGroup           mSubContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.trace();
        setContentView(R.layout.activity_apps);
        getActionBarToolbar();
        mTabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        mPager = (ViewPager)findViewById(R.id.pager);
        mSubContent = (ViewGroup) findViewById(R.id.sub_content);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The base class is given a throwaway ListView whose setOnScrollListener is overridden to
        // store the listener instead of attaching it. Scroll events that reach this activity
        // through onScroll and onScrollStateChanged are then passed on to that captured listener.
        enableActionBarAutoHide(new ListView(this) {
            @Override
            public void setOnScrollListener(OnScrollListener l) {
                mOnScrollListener = l;
            }
        }, 6);

        setHideableHeaderView(findViewById(R.id.headerbar));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onHeaderBarSlide(int transY) {
        // Moves the content below the header by the same offset the header bar was slid, keeping
        // it attached to the header.
        if(mSubContent != null) {
            mSubContent.setY(transY);
        }
    }

    @Override
    protected void onConnected(ICommandSender sender, HumaxCast cast) {
        super.onConnected(sender, cast);
        Log.trace();
        // Fetches only while no lists are held, so a later reconnect does not reload or rebuild
        // the pager after a successful load.
        if (mAppLists == null) {
            updateAppList();
        }
    }

    private void updateAppList() {
        HumaxCast hc = getHumaxCast();

        // Without a connected HumaxCast nothing is requested and the pager stays empty.
        if (hc != null) {
            hc.api().getAllAppListAsync(new HumaxCast.Response<List<HumaxCast.AppList>>() {
                @Override
                public void onSuccess(List<HumaxCast.AppList> response) {
                    Log.d(Log.Trace.here() + ":" + response.size());
                    mAppLists = response;
                    // Sorts by descending category weight. With lhs weight 1 and rhs weight 3 the
                    // result is 2, a positive value, so the weight-3 list comes first and becomes
                    // the first tab.
                    Collections.sort(mAppLists, new Comparator<HumaxCast.AppList>() {
                        @Override
                        public int compare(HumaxCast.AppList lhs, HumaxCast.AppList rhs) {
                            return rhs.getCategory().getWeight() - lhs.getCategory().getWeight();
                        }
                    });
                    refreshUi();
                }

                @Override
                public void onFailure(Throwable error) {
                    // On failure mAppLists stays null, so the next onConnected tries again.
                    timeoutAlerDialog();
                    Log.w("Failed to get app list: " + error);
                }
            });
        }
    }

    private void refreshUi() {
        // Converts 8 dp to pixels for the current screen; at density 2.0 this gives a 16 px gap
        // between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mPager.setPageMargin(margin);
        mPagerAdapter = new AppsPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Tabs are wired up only when there are at least two lists. With zero or one list the
        // strip is hidden and only the single page, if any, is shown.
        if (null != mAppLists && mAppLists.size() > 1) {
            mTabs.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), 0);
            mTabs.setViewPager(mPager);
            mTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    refreshActionBarAutoHide();
                }
            });

        } else {
            mTabs.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getSelfNavDrawerItemId() {
        return NAVDRAWER_ITEM_APPS.getId();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, final int scrollState) {
        // These two callbacks only forward; they do nothing until onPostCreate has captured a
        // listener.
        if(mOnScrollListener!=null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        if(mOnScrollListener!=null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onAppClick(HumaxCast.App app) {
        // Launch requests send no response callback, so their result is not observed here.
        if(getHumaxCast() != null)
            getHumaxCast().api().launchAppAsync(app, null);
    }

    private class AppsPagerAdapter extends FragmentPagerAdapter {
        public AppsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Log.trace();
            // Builds one fragment per list, in the sorted order, at position i.
            return (mAppLists !=null && mAppLists.size() > i) ?
                    AppsFragment.newInstance(mAppLists.get(i)) : null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (mAppLists != null && mAppLists.size() > position) {
                // Known categories get their own label. Any other category, or a position past the
                // list, falls back to the generic "all" title.
                switch (mAppLists.get(position).getCategory()) {
                    case RECENT:
                        return getString(R.string.recently);
                    case RECOMMENDED:
                        return getString(R.string.recommended);
                    case HUMAX_PLUS:
                        return getString(R.string.humax_plus);
                    default:
                        break;
                }
            }
            return getString(R.string.all);
        }

        @Override
        public int getCount() {
            // Zero pages while the lists are still unloaded.
            return (mAppLists == null) ? 0 : mAppLists.size();
        }
    }
}
