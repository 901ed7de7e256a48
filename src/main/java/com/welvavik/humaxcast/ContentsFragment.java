/*
 * Base fragment that shows Content items in a staggered grid and loads them page by page through
 * subclass hooks. A subclass supplies the adapter and implements onMoreContent. The first page is
 * requested when the view is built, and later pages are requested as scrolling nears the end. The
 * host activity, cast to the scroll and content listener interfaces on attach, receives forwarded
 * scroll events, item clicks and changes in the empty/normal/loading state. A "no content" view is
 * faded in or out based on the adapter's item count.
 */
package com.welvavik.humaxcast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.etsy.android.grid.StaggeredGridView;
import com.welvavik.metadata.Content;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.util.Log;

public abstract class ContentsFragment extends Fragment {
    private StaggeredGridView mGridView;
    private ArrayAdapter<Content> mAdapter;
    private AbsListView.OnScrollListener mOnScrollListener;
    private OnContentListener mOnContentListener;
    private View mNoContent;

    /**
     * One of the OnContentListener CONTENT_STATE_* values; starts as EMPTY.
     */
    private int mContentState;

    /**
     * Implemented by the host activity to receive clicks and state changes.
     */
    public interface OnContentListener {
        public static final int CONTENT_STATE_EMPTY = 0;
        public static final int CONTENT_STATE_NORMAL = 1;
        public static final int CONTENT_STATE_LOADING = 2;

        void onContentClick(Content content);
        void onContentStateChanged(int contentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentState = OnContentListener.CONTENT_STATE_EMPTY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_contents, container, false);
        mGridView = (StaggeredGridView) viewRoot.findViewById(R.id.content_list);
        // Scroll events go through OnScrollAdapter, which both forwards them and triggers paging.
        mGridView.setOnScrollListener(new OnScrollAdapter());

        mAdapter = createContentAdapter();
        if (mAdapter == null) {
            Log.w("No adapter available!!");
        } else {
            mGridView.setAdapter(mAdapter);
        }
        mNoContent = viewRoot.findViewById(R.id.no_content);
        // Start first content
        onMoreContent(0);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                if (mOnContentListener != null) {
                    mOnContentListener.onContentClick(mAdapter.getItem(index));
                }
            }
        });

        return viewRoot;
    }

    protected void setContentState(int contentState) {
        // Notifies only on an actual change; setting the same state again is silent.
        if (mContentState != contentState) {
            mContentState = contentState;
            if (mOnContentListener != null) {
                mOnContentListener.onContentStateChanged(mContentState);
            }
        }
    }

    protected void updateContentState(boolean isLoading) {
        if (getAdapter() != null) {
            // Loading takes precedence over item count. Otherwise a non-empty adapter means
            // NORMAL, and an empty or missing adapter means EMPTY.
            if (isLoading) {
                setContentState(OnContentListener.CONTENT_STATE_LOADING);
            } else if (getAdapter().getCount() > 0){
                setContentState(OnContentListener.CONTENT_STATE_NORMAL);
            } else {
                setContentState(OnContentListener.CONTENT_STATE_EMPTY);
            }
        } else {
            setContentState(OnContentListener.CONTENT_STATE_EMPTY);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each cast is tried separately, so a host that implements only one interface still gets
        // that one. The other field stays null and its callbacks are skipped.
        try{
            mOnScrollListener = (AbsListView.OnScrollListener) activity;
        }catch(ClassCastException ex) {
            Log.e(Log.Trace.here() + ":" + ex);
        }

        try{
            mOnContentListener = (OnContentListener) activity;
        }catch(ClassCastException ex) {
            Log.e(Log.Trace.here() + ":" + ex);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void showNoContent() {
        // Only alpha is animated over 200 ms; the view's visibility is left unchanged.
        mNoContent.animate().alpha(1.0f).setDuration(200).start();
    }

    protected void hideNoContent() {
        mNoContent.animate().alpha(0.0f).setDuration(200).start();
    }

    protected void showOrHideNoContent() {
        if (getAdapter() != null) {
            if (getAdapter().getCount() == 0) {
                showNoContent();
            } else {
                hideNoContent();
            }
        } else {
            showNoContent();
        }
    }

    protected abstract void onMoreContent(int page);

    protected abstract ArrayAdapter<Content> createContentAdapter();

    /**
     * Subclasses can override this; it sets both the paging threshold and how totalItemCount maps
     * to a page index.
     */
    protected int getPageSize() {
        return 20;
    }

    protected ArrayAdapter<Content> getAdapter() {
        return mAdapter;
    }


    private class OnScrollAdapter implements AbsListView.OnScrollListener {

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
            // With page size 20 the threshold is 10. For 40 items with 8 visible, 32 <=
            // firstVisibleItem + 10 holds once firstVisibleItem reaches 22, and onMoreContent(2)
            // is called. This fires on every scroll callback while the condition holds, so the
            // same page number can be requested repeatedly.
            int threshold = getPageSize() / 2;
            if (totalItemCount - visibleItemCount <= firstVisibleItem + threshold) {
                onMoreContent(totalItemCount / getPageSize());
            }
        }
    }
}
