/*
 * Lets the user browse Videociety videos grouped either by category or by genre. The chosen
 * grouping comes from a spinner, is stored in shared preferences and restored on the next start.
 * setupGroup then fetches the matching list asynchronously, and setup2ndGroup turns each entry
 * into one ViewPager page, with a tab strip when there is more than one page. Scroll events reach
 * the activity and are forwarded to the listener that the action-bar auto-hide logic installs in
 * onPostCreate, while header slides move the sub content along. Tapping an item opens the detail
 * activity with the item passed as a JSON string.
 */
package com.welvavik.humaxcast.model.videociety;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.welvavik.humaxcast.ContentsFragment;
import com.welvavik.humaxcast.HumaxCastActivity;
import com.welvavik.metadata.Content;
import com.welvavik.metadata.provider.videociety.Videociety;
import com.welvavik.metadata.provider.videociety.VideocietyGenre;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.util.Log;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the scroll and content callbacks itself. Scroll events are passed on to
 * mOnScrollListener, and content clicks and loading states drive navigation and the progress bar.
 */
public class VideoCietyActivity
    extends HumaxCastActivity
    implements AbsListView.OnScrollListener, ContentsFragment.OnContentListener {

    private PagerSlidingTabStrip mTabs = null;
    private ViewPager mPager = null;

    /**
     * Preference key holding the selected Group's name. It must be a Group constant name because
     * onCreate restores it with Group.valueOf.
     */
    private static final String KEY_GROUP = "video_group_1st";

    /**
     * Constant order matters: ordinals are used as spinner positions, and SpinnerAdapter adds
     * CATEGORY then GENRE, so ordinal 0 is CATEGORY and 1 is GENRE.
     */
    public enum Group {
        CATEGORY, GENRE
    }

    private Spinner mSpinner;
    private SpinnerAdapter mSpinnerAdapter;

    private SmoothProgressBar mLoading;

    /**
     * Request code for the detail activity; onActivityResult only logs results that carry it.
     */
    private static final int CODE_DETAIL    = 11111;

    private SharedPreferences mPreferences;

    /**
     * Listener captured in onPostCreate from the auto-hide setup. It is null until then, which the
     * scroll callbacks check.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    private ViewGroup mSubContent;

    private Group mSelectedGroup;
    /**
     * Current pages, one per fetched entry. The pager adapter reads this field on every call, so
     * the pages follow whichever list was assigned last.
     */
    private ArrayList<SecondGroup> m2ndGroups;
    private ContentsPagerAdapter m2ndGroupAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.trace();

        mPreferences = getSharedPreferences("pref", MODE_PRIVATE);
        // Defaults to CATEGORY on first launch; a stored value that is not a Group name would make
        // valueOf throw.
        String value = mPreferences.getString(KEY_GROUP, Group.CATEGORY.toString());
        mSelectedGroup = Group.valueOf(value);
        Log.d("Start with group: " + mSelectedGroup);

        setContentView(R.layout.activity_video_ciety);

        getActionBarToolbar();

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPager = (ViewPager) findViewById(R.id.pager);
        mSubContent = (ViewGroup) findViewById(R.id.sub_content);

        mSpinner = (Spinner) findViewById(R.id.spinner_1);
        mSpinnerAdapter = new SpinnerAdapter(this);
        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                VideoCietyActivity.this.onGroupSelected(mSpinnerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Shows the restored group in the spinner. If the spinner reports this selection,
        // onGroupSelected sees the same group and returns, so the load below runs only once.
        mSpinner.setSelection(mSelectedGroup.ordinal());

        mLoading = (SmoothProgressBar) findViewById(R.id.loading);

        // Starts the asynchronous load for the restored group; pages appear only when the response
        // arrives.
        setupGroup();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Stand-in list that only captures the scroll listener installed by the auto-hide logic
        ListView dummyView = new ListView(this) {
            @Override
            public void setOnScrollListener(OnScrollListener l) {
                mOnScrollListener = l;
            }
        };

        enableActionBarAutoHide(dummyView, 4);
        setHideableHeaderView(findViewById(R.id.headerbar));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onHeaderBarSlide(int y) {
        // The null check covers calls made before onCreate found the view; setting Y to the given
        // value keeps the sub content following the header bar's position.
        if (mSubContent != null)
            mSubContent.setY(y);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void onGroupSelected(Group group) {
        // Only a real change is acted on; reselecting the current group leaves the pages
        // untouched.
        if (mSelectedGroup != group) {
            autoShowOrHideActionBar(true);

            // commit writes synchronously, so the choice is saved before the new load starts.
            mPreferences.edit().putString(KEY_GROUP, group.toString()).commit();
            Log.i(Log.Trace.here() + ":" + group);
            // Updated before setupGroup so the response callbacks compare against the new group
            // and discard late results for the old one.
            mSelectedGroup = group;
            mSpinner.setSelection(mSelectedGroup.ordinal());
            setupGroup();
        }
    }


    /**
     * Both branches turn the returned list into one SecondGroup per entry; a list that arrives
     * after another group was picked is dropped. On failure the error is logged and the pager is
     * emptied, so no pages of the other group stay.
     */
    private void setupGroup() {
        Log.d(Log.Trace.here() + ":" + mSelectedGroup);
        switch (mSelectedGroup) {
            case GENRE:
                Videociety.with(this).getGenres(new Videociety.Api.Response<List<VideocietyGenre>>() {
                    @Override
                    public void onSuccess(List<VideocietyGenre> list) {
                        // Example: the user switches from GENRE to CATEGORY while genres are still
                        // loading; this check drops the genre list when it arrives.
                        if (mSelectedGroup != Group.GENRE) return;
                        ArrayList<SecondGroup> groups = new ArrayList<>();
                        for (VideocietyGenre g : list) {
                            groups.add(new SecondGroup(g));
                        }
                        setup2ndGroup(groups);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e(Log.Trace.here() + ":" + throwable);
                        if (mSelectedGroup == Group.GENRE) setup2ndGroup(new ArrayList<SecondGroup>());
                    }
                });
                break;

            case CATEGORY:
                Videociety.with(this).getCategories(new Videociety.Api.Response<List<VideocietyGenre>>() {
                    @Override
                    public void onSuccess(List<VideocietyGenre> list) {
                        if (mSelectedGroup != Group.CATEGORY) return;
                        ArrayList<SecondGroup> groups = new ArrayList<>();
                        for (VideocietyGenre g : list) {
                            groups.add(new SecondGroup(g));
                        }
                        setup2ndGroup(groups);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e(Log.Trace.here() + ":" + throwable);
                        if (mSelectedGroup == Group.CATEGORY) setup2ndGroup(new ArrayList<SecondGroup>());
                    }
                });
                break;

            default:
                break;
        }
    }

    private void setup2ndGroup(ArrayList<SecondGroup> list) {
        Log.d(Log.Trace.here() + ":" + list.size());

        // Empties the previous list before replacing it; the new list becomes the source for the
        // adapter created below.
        if (m2ndGroups != null) {
            m2ndGroups.clear();
        }
        m2ndGroups = list;

        // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px, and the int cast
        // truncates any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mPager.setPageMargin(pageMargin);

        // A fresh adapter is set each time, so the pager builds its pages from the new list.
        m2ndGroupAdapter = new ContentsPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(m2ndGroupAdapter);

        // Tabs appear only with two or more pages. With zero or one page, for example after a
        // failed load, the strip is hidden.
        if (m2ndGroups != null && m2ndGroups.size() > 1) {
            mTabs.setVisibility(View.VISIBLE);
            mTabs.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
            mTabs.setViewPager(mPager);

            // Each page change refreshes the action-bar auto-hide state for the newly shown page.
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

    /**
     * Pages are built from the m2ndGroups field at call time, so count, titles and fragments match
     * the current list.
     */
    private class ContentsPagerAdapter extends FragmentStatePagerAdapter {
        public ContentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.trace();

            SecondGroup group = m2ndGroups.get(position);
            // Passes the entry's id together with the group that produced it. An entry without a
            // genre yields no fragment.
            return group.genre != null ? VideoContentsFragment.newInstance(group.genre.getId(), mSelectedGroup) : null;
        }

        @Override
        public int getCount() {
            return m2ndGroups.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return m2ndGroups.get(position).getTitle();
        }
    }

    /**
     * Entries are added in enum order, so spinner positions and Group ordinals line up for
     * setSelection and getItem.
     */
    private class SpinnerAdapter extends ArrayAdapter<Group> {
        public SpinnerAdapter(Context context) {
            // Resource 0 is passed because both view methods inflate their own layouts.
            super(context, 0);

            add(Group.CATEGORY);
            add(Group.GENRE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the spinner offers one and inflates only otherwise; the
            // title text is set again on every call.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_spinner_item, parent, false);
            }

            TextView textView = (TextView) view.findViewById(com.welvavik.rcu.R.id.title);
            setupSpinnerItem(position, textView);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_spinner_dropdown_item, parent, false);
            }

            TextView textView = (TextView) view.findViewById(com.welvavik.rcu.R.id.title);
            setupSpinnerItem(position, textView);

            return view;
        }

        private void setupSpinnerItem(int position, TextView textView) {
            Group group = getItem(position);
            switch (group) {

                case GENRE:
                    textView.setText(R.string.video_spinner_genre);
                    break;

                case CATEGORY:
                    textView.setText(R.string.video_spinner_category);
                    break;

                default:
                    textView.setText("");
                    break;
            }
        }
    }

    /**
     * Holds one page. Its title comes from the genre entry when present, otherwise from the string
     * resource titleId, and is empty when titleId is 0.
     */
    private class SecondGroup {
        VideocietyGenre genre;
        int titleId;

        public SecondGroup(VideocietyGenre genre) {
            this.genre = genre;
        }

        public CharSequence getTitle() {
            return (genre != null) ? genre.getTitle()
                    : (titleId == 0) ? "" : getString(titleId);
        }
    }

    @Override
    public void onContentClick(Content content) {
        Intent intent = new Intent(VideoCietyActivity.this,
                VideoCietyDetailActivity.class);
        // The item travels as a JSON string under the key "content", which the detail activity
        // parses back.
        intent.putExtra("content", content.toJSON().toString());
        startActivityForResult(intent, CODE_DETAIL);

    }

    /**
     * Fades the progress bar in only while loading and out for every other state, over 100 ms.
     */
    @Override
    public void onContentStateChanged(int state) {
        if (state == CONTENT_STATE_LOADING) {
            mLoading.animate().alpha(1.0f)
                    .setDuration(100)
                    .start();
        } else {
            mLoading.animate().alpha(0.0f)
                    .setDuration(100)
                    .start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the detail activity are only logged; all other request codes go to the
        // superclass.
        if (requestCode == CODE_DETAIL) {
            Log.i("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
