/*
 * Shows a paged list of media contents grouped either by genre or by each of the last seven days,
 * with a spinner that switches the grouping and a saved preference that remembers it. onCreate
 * restores the saved group and builds the spinner, then calls setupGroup. setupGroup builds
 * SecondGroup entries, fetching genres asynchronously or computing days locally, and passes them
 * to setup2ndGroup, which rebuilds the pager adapter and tab strip. ContentsPagerAdapter turns the
 * entry at each position into an ArdContentsFragment. Clicking content opens the detail screen,
 * and the content's loading state fades the progress bar in or out. mSelectedGroup is the shared
 * state that the asynchronous genre callbacks check so they can drop results for a group that is
 * no longer shown.
 */
package com.welvavik.humaxcast.model.h1de;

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
import android.view.LayoutInflater;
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
import com.welvavik.metadata.provider.ard.ArdMediathek;
import com.welvavik.metadata.provider.ard.ArdMediathekGenre;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.util.Log;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ArdMediathekActivity extends HumaxCastActivity
        implements AbsListView.OnScrollListener, ContentsFragment.OnContentListener {
    /**
     * Preference key holding the selected Group's enum name. It is read in onCreate and written in
     * onGroupSelected.
     */
    private static final String KEY_GROUP = "ard_group_1st";
    /**
     * Request code for the detail screen. onActivityResult only logs results that carry it.
     */
    private static final int CODE_DETAIL = 11111;

    private SharedPreferences mPreferences;

    private Spinner mSpinner;
    private SpinnerAdapter mSpinnerAdapter;
    private Group mSelectedGroup;
    private AbsListView.OnScrollListener mOnScrollListener;

    private PagerSlidingTabStrip mTabs = null;
    private ViewPager mPager = null;

    /**
     * Backs the pager adapter, which reads it by position on every call. Because of that,
     * replacing it must be paired with a new adapter, as setup2ndGroup does.
     */
    private ArrayList<SecondGroup> m2ndGroups;
    private ContentsPagerAdapter m2ndGroupAdapter;
    private SmoothProgressBar mLoading;

    private ViewGroup mSubContent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.trace();

        mPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        final String groupStr = mPreferences.getString(KEY_GROUP, Group.GENRE.toString());
        // Group.valueOf throws IllegalArgumentException for any stored string that is not exactly
        // GENRE or TIME.
        mSelectedGroup = Group.valueOf(groupStr);
        Log.d("Start with group: " + mSelectedGroup);

        setContentView(R.layout.activity_ard_mediathek);

        getActionBarToolbar();
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPager = (ViewPager) findViewById(R.id.pager);
        mSubContent = (ViewGroup) findViewById(R.id.sub_content);


        // set Spinner
        mSpinner = (Spinner) findViewById(R.id.spinner_1);
        mSpinnerAdapter = new SpinnerAdapter(this);
        mSpinner.setAdapter(mSpinnerAdapter);
        // onGroupSelected ignores the group that is already selected, so restoring the saved
        // selection below does not trigger a second page rebuild.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
                onGroupSelected(mSpinnerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The ordinal doubles as the spinner position because SpinnerAdapter adds GENRE then TIME,
        // which is the enum's own order.
        mSpinner.setSelection(mSelectedGroup.ordinal());

        mLoading = (SmoothProgressBar) findViewById(R.id.loading);

        // This is the first page build. Afterwards only onGroupSelected rebuilds the pages.
        setupGroup();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Setup AutoHideActionBar
        enableActionBarAutoHide(new ListView(ArdMediathekActivity.this) {
            @Override
            public void setOnScrollListener(OnScrollListener l) {
                mOnScrollListener = l;
            }
        }, 4);
        setHideableHeaderView(findViewById(R.id.headerbar));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.trace();
    }

    @Override
    protected void onHeaderBarSlide(int offset) {
        if (mSubContent != null) {
            // Moves the sub-content container by the header's slide offset so it moves together
            // with the header bar.
            mSubContent.setY(offset);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // This forwards only after onPostCreate has captured a listener. Until then, scroll events
        // are ignored.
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

    /**
     * The early return stops repeated selections of the same group from rewriting the preference
     * and reloading the pages.
     */
    private void onGroupSelected(Group group) {
        if (mSelectedGroup == group) {
            // ignore
            return;
        }

        autoShowOrHideActionBar(true);

        // commit writes the preference synchronously, so the choice is already stored when the
        // rebuild starts.
        mPreferences.edit().putString(KEY_GROUP, group.toString()).commit();
        Log.i(Log.Trace.here() + ":" + group);

        mSelectedGroup = group;

        // This keeps the spinner in step when the group changes from outside it. When the spinner
        // itself caused the call, the spinner is already on that position.
        mSpinner.setSelection(mSelectedGroup.ordinal());
        setupGroup();
    }

    @Override
    public void onContentClick(Content content) {
        Intent intent = new Intent(this, ArdMediathekDetailActivity.class);
        // The content travels as a JSON string under "content". ArdMediathekDetailActivity parses
        // it back with ArdMediathekContent.parseString.
        intent.putExtra("content", content.toJSON().toString());
        startActivityForResult(intent, CODE_DETAIL);
    }

    @Override
    public void onContentStateChanged(int state) {
        // Every state other than loading fades the progress bar out. Both fades take 100 ms.
        if (state == CONTENT_STATE_LOADING) {
            mLoading.animate().alpha(1.0f).setDuration(100).start();
        } else {
            mLoading.animate().alpha(0.0f).setDuration(100).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_DETAIL) {
            Log.i("onActivityResult: " + "requestCode=" + requestCode +
                    ", resultCode=" + resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupGroup() {
        Log.d(Log.Trace.here() + ":" + mSelectedGroup);

        switch (mSelectedGroup) {
            case GENRE: {
                // The genre list arrives asynchronously, and is dropped if another group was picked
                // meanwhile. On failure the error is logged and the pager is emptied, so no pages
                // of the other group stay.
                ArdMediathek.with(ArdMediathekActivity.this).getGenres(new ArdMediathek.Api.Response<List<ArdMediathekGenre>>() {
                    @Override
                    public void onSuccess(List<ArdMediathekGenre> genres) {
                        if (mSelectedGroup != Group.GENRE) return;
                        ArrayList<SecondGroup> secondGroup = new ArrayList<>();
                        for (ArdMediathekGenre genre : genres) {
                            secondGroup.add(new SecondGroup(genre));
                        }

                        setup2ndGroup(secondGroup);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.e(Log.Trace.here() + ":" + error);
                        if (mSelectedGroup == Group.GENRE) setup2ndGroup(new ArrayList<SecondGroup>());
                    }
                });
                break;
            }

            // Builds seven day entries, starting today and stepping back one day each time. For
            // example, on the 3rd of a month the entries are the 3rd, 2nd and 1st, followed by the
            // last four days of the previous month.
            case TIME: {
                Calendar cal = Calendar.getInstance();

                ArrayList<SecondGroup> secondGroup = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    // SecondGroup copies plain ints and a string out of cal, so moving cal back
                    // afterwards does not change entries that were already built.
                    secondGroup.add(new SecondGroup(cal));
                    cal.add(Calendar.DATE, -1);
                }
                setup2ndGroup(secondGroup);
                break;
            }
        }
    }

    /**
     * A fresh ContentsPagerAdapter is set on every call so the pager asks the new list for its
     * pages and titles. The previous list is cleared before the field is replaced.
     */
    private void setup2ndGroup(ArrayList<SecondGroup> secondGroups) {
        Log.d(Log.Trace.here() + ":" + secondGroups.size());

        if (m2ndGroups != null) {
            m2ndGroups.clear();
        }
        m2ndGroups = secondGroups;

        // Converts 8 dp to pixels for the screen's density. For example, a density of 2.0 gives 16
        // px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mPager.setPageMargin(pageMargin);

        m2ndGroupAdapter = new ContentsPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(m2ndGroupAdapter);

        // Tabs are shown and attached only when there is more than one page. With zero or one page
        // the strip is hidden.
        if (m2ndGroups != null && m2ndGroups.size() > 1) {
            mTabs.setVisibility(View.VISIBLE);
            mTabs.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL), Typeface.NORMAL);
            mTabs.setViewPager(mPager);

            mTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Re-evaluates the action bar auto-hide whenever the user moves to another
                    // page.
                    ArdMediathekActivity.this.refreshActionBarAutoHide();
                }
            });
        } else {
            mTabs.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter of ArdContentsFragment.
     */
    private class ContentsPagerAdapter extends FragmentStatePagerAdapter {

        public ContentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.trace();

            Fragment fragment = null;
            // Reads the current m2ndGroups field, so the position must be in range of the list set
            // with this adapter.
            SecondGroup group = m2ndGroups.get(position);

            if (group.genre != null) {
                // A non-null genre marks a genre entry. Day entries come from the Calendar
                // constructor and leave genre null.
                fragment = ArdContentsFragment.newInstance(group.genre.getId());
            } else {
                // The argument is a day offset from today: 0 for today, -1 for yesterday, the
                // same days before today that the tab's title and date show.
                fragment = ArdContentsFragment.newInstance(-group.daysBefore);
            }

            return fragment;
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
     * Adapter of Spinner.
     */
    private class SpinnerAdapter extends ArrayAdapter<Group> {

        /**
         * Items are added in enum order, so each item's position equals its Group ordinal, which
         * onCreate and onGroupSelected rely on.
         */
        public SpinnerAdapter(Context context) {
            super(context, 0);
            add(Group.GENRE);
            add(Group.TIME);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.layout_spinner_item, parent, false);
            }

            // The title view id comes from the com.welvavik.rcu R class, not the app's own R.
            TextView textView = (TextView) view.findViewById(com.welvavik.rcu.R.id.title);
            setupSpinnerItem(position, textView);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.layout_spinner_dropdown_item, parent, false);
            }

            TextView textView = (TextView) view.findViewById(com.welvavik.rcu.R.id.title);
            setupSpinnerItem(position, textView);

            return view;
        }

        private void setupSpinnerItem(int position, TextView textView) {
            // Maps the group at this position to its label. The default case leaves the text
            // empty.
            Group group = getItem(position);
            switch (group) {
                case GENRE:
                    textView.setText(R.string.spinner_genre);
                    break;
                case TIME:
                    textView.setText(R.string.spinner_time);
                    break;
                default:
                    textView.setText("");
            }
        }
    }

    /**
     * Data part of the 2nd group. ("by genre" or "by days").
     */
    private class SecondGroup {
        /**
         * Set only for genre entries. All the day fields below are filled only by the Calendar
         * constructor.
         */
        ArdMediathekGenre genre;
        int dayOfYear; // 1~366
        int daysBefore; // 0 for today
        int dayOfMonth; // 1~31
        int month; // 1~12
        int titleId; // 오늘~토요일
        String date; // MM.dd

        public SecondGroup(ArdMediathekGenre genre) {
            this.genre = genre;
        }

        /**
         * Derives a day entry for the given day, measured against the current time when the
         * constructor runs.
         */
        public SecondGroup(Calendar cal) {
            this.dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            // Converts Calendar's zero-based month constant to a month number from 1 to 12.
            switch (cal.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    month = 1;
                    break;
                case Calendar.FEBRUARY:
                    month = 2;
                    break;
                case Calendar.MARCH:
                    month = 3;
                    break;
                case Calendar.APRIL:
                    month = 4;
                    break;
                case Calendar.MAY:
                    month = 5;
                    break;
                case Calendar.JUNE:
                    month = 6;
                    break;
                case Calendar.JULY:
                    month = 7;
                    break;
                case Calendar.AUGUST:
                    month = 8;
                    break;
                case Calendar.SEPTEMBER:
                    month = 9;
                    break;
                case Calendar.OCTOBER:
                    month = 10;
                    break;
                case Calendar.NOVEMBER:
                    month = 11;
                    break;
                case Calendar.DECEMBER:
                    month = 12;
                    break;
            }

            int dayofWeek = cal.get(Calendar.DAY_OF_WEEK);

            // Today is read again here, not passed in, so daysBefore is counted against the moment
            // this constructor runs.
            Calendar curCal = Calendar.getInstance();
            int curYDay = curCal.get(Calendar.DAY_OF_YEAR);
            int sub = curYDay - dayOfYear;
            // the day lies in the previous year
            if (sub < 0) {
                // Adds the length of cal's year. For example, if today is day 3 and cal is day 361
                // of a 365-day year, then 3 - 361 = -358, and -358 + 365 = 7 days before.
                sub += cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            daysBefore = sub;
            // The MM.dd label is recomputed from today using the negative offset. For example, two
            // days before a March 5 gives "03.03".
            date = getCalcDate(-1 * (sub));

            // Offset 0 gets the today label and offset 1 the yesterday label. Every older day is
            // titled by its weekday.
            switch (sub) {
                case 0:
                    titleId = R.string.today;
                    break;
                case 1:
                    titleId = R.string.yesterday;
                    break;

                default:

                    switch (dayofWeek) {
                        case Calendar.SUNDAY:
                            titleId = R.string.sunday;
                            break;
                        case Calendar.MONDAY:
                            titleId = R.string.monday;
                            break;
                        case Calendar.TUESDAY:
                            titleId = R.string.tuesday;
                            break;
                        case Calendar.WEDNESDAY:
                            titleId = R.string.wednesday;
                            break;
                        case Calendar.THURSDAY:
                            titleId = R.string.thursday;
                            break;
                        case Calendar.FRIDAY:
                            titleId = R.string.friday;
                            break;
                        case Calendar.SATURDAY:
                            titleId = R.string.saturday;
                            break;

                    }
                    break;
            }
        }

        // iDay: offset in days from today (negative for past days)
        private String getCalcDate(int iDay) {
            // Calendar.add rolls over month and year boundaries. For example, an offset of -1 on
            // January 1 yields "12.31".
            Calendar temp = Calendar.getInstance();
            temp.add(Calendar.DAY_OF_MONTH, iDay);

            int nMonth = temp.get(Calendar.MONTH) + 1;
            int nDay = temp.get(Calendar.DAY_OF_MONTH);
            StringBuffer sbDate = new StringBuffer();
            // Pads the month and the day to two digits each, giving the fixed MM.dd shape.
            if (nMonth < 10) sbDate.append("0");
            sbDate.append(nMonth);
            sbDate.append(".");
            if (nDay < 10) sbDate.append("0");
            sbDate.append(nDay);

            return sbDate.toString();
        }

        /**
         * Genre entries use the genre's own title. Day entries join the date and the label, such
         * as "03.05 " followed by the today text. If no label id was set, the title is empty.
         */
        public CharSequence getTitle() {
            String title = "";

            if (this.genre != null) {
                title = this.genre.getTitle();
            } else {
                if (titleId == 0) {
                    title = "";
                } else {
                    title = date + " " + getString(titleId);
                }
            }

            return title;
        }
    }

    // group types
    private enum Group {GENRE, TIME}
}
