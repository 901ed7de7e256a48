/*
 * Lists ARD Mediathek items page by page, filtered either by a genre or by a single day relative
 * to today. Each item appears as a thumbnail with a title and a date line. onMoreContent receives
 * a page number, requests the following page of 20, appends the results to the adapter and marks
 * the loading state around the request. An empty page or a failed request records that page as the
 * last one, which stops further requests. The nested adapter inflates rows, loads thumbnails
 * behind a randomly chosen colored placeholder and builds the date and duration line.
 */
package com.welvavik.humaxcast.model.h1de;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.humaxcast.ContentsFragment;
import com.welvavik.metadata.Content;
import com.welvavik.metadata.provider.ard.ArdMediathek;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.util.Log;
import com.welvavik.util.UiUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ArdContentsFragment extends ContentsFragment {

    /**
     * When non-null the genre filter is used and mDayOffset is ignored.
     */
    private String mGenre;
    /**
     * Days added to today's date for the date filter: 0 is today, -1 is yesterday.
     */
    private int mDayOffset;
    /**
     * Page number most recently requested, so the same page is not requested twice in a row.
     */
    private int mRequestPageNumber;
    /**
     * Page at which results ran out or a request failed; no request is made for it or any later
     * page.
     */
    private int mLastPageNumber;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null) {
            // Arguments built by the genre factory carry no day offset, so a null genre id here
            // falls back to offset -1, the day before today.
            mGenre = args.getString("genre", null);
            mDayOffset = args.getInt("dayOffset", -1); 
        } else {
            // With no arguments at all, the list shows today's items.
            mGenre = null;
            mDayOffset = 0;
        }
        // MAX_VALUE lets the first call pass both checks in onMoreContent.
        mRequestPageNumber = Integer.MAX_VALUE;
        mLastPageNumber = Integer.MAX_VALUE;
        
        Log.d("ArdContentsFragment with genre=" + mGenre 
                + " (or day before=" + mDayOffset + ")");
    }
    
    public void onResume() {
        super.onResume();
    }
    
    public static ArdContentsFragment newInstance(final String genreId) {
        ArdContentsFragment f = new ArdContentsFragment();

        Bundle args = new Bundle();
        args.putString("genre", genreId);
        
        f.setArguments(args);
        return f;
    } // newInstance
    
    public static ArdContentsFragment newInstance(final int dayOffset) {
        ArdContentsFragment f = new ArdContentsFragment();

        Bundle args = new Bundle();
        args.putInt("dayOffset", dayOffset);
        
        f.setArguments(args);
        return f;
    } // newInstance
    
    @Override
    protected void onMoreContent(final int currentPageNumber) {
        Log.d(Log.Trace.here() + ": currentPageNumber=" + currentPageNumber);

        // Example: a first call with 0 passes and requests page 1, and a repeated call with 0 is
        // skipped. If page 2 then comes back empty, mLastPageNumber becomes 1 and a later call
        // with 1 no longer passes.
        if (mLastPageNumber > currentPageNumber && mRequestPageNumber != currentPageNumber) {
            mRequestPageNumber = currentPageNumber;
            updateContentState(true);

            ArdMediathek.Api.Param param = new ArdMediathek.Api.Param();
            if (mGenre != null) {
                param.filter(ArdMediathek.Api.Param.Filter.GENRE, mGenre);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, mDayOffset);
                // The US locale keeps the yyyy-MM-dd digits ASCII whatever the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
                param.filter(ArdMediathek.Api.Param.Filter.DATE, sdf.format(cal.getTime()));
            }
            // The requested page is one ahead of the number passed in.
            param.pageSize(20).pageNumber(currentPageNumber + 1);
            param.sort(ArdMediathek.Api.Param.Filter.DATE, false);
            ArdMediathek.with(getActivity()).search(param, new ArdMediathek.Api.Response<List<Content>>() {
                @Override
                public void onSuccess(List<Content> result) {
                    ArrayAdapter<Content> adapter = getAdapter();
                    adapter.addAll(result);
                    adapter.notifyDataSetChanged();
                    // An empty page marks the end; results already shown stay in the adapter.
                    if (result.size() == 0) {
                        mLastPageNumber = currentPageNumber;
                        showOrHideNoContent();
                    }
                    updateContentState(false);
                }
                @Override
                public void onFailure(Throwable e) {
                    Log.w("Failed to get content: page=" + currentPageNumber + ", e=" + e);
                    // A failure also ends paging at this page, so later calls do not retry it.
                    mLastPageNumber = currentPageNumber;
                    showOrHideNoContent();
                    updateContentState(false);
                }
            });
        }
    } // onMoreContent

    @Override
    protected ArrayAdapter<Content> createContentAdapter() {
        return new ContentsAdapter(getActivity());
    }
    
    private class ContentsAdapter extends ArrayAdapter<Content> {
        
        /**
         * Color resources, one picked at random as each row's image placeholder.
         */
        List<Integer> mPlaceHolders;
        
        public ContentsAdapter(Context context) {
            super(context, 0);
            mPlaceHolders = new ArrayList<Integer>();
            mPlaceHolders.add(R.color.van_mint_white_25_overlay);
            mPlaceHolders.add(R.color.van_lime_white_25_overlay);
            mPlaceHolders.add(R.color.van_yellow_white_25_overlay);
        }
        
        private int getPlaceHolder() {
            int index = new Random().nextInt(mPlaceHolders.size());
            return mPlaceHolders.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_contents_stacked_item, parent, false);
            }
            final Content content = getItem(position);
            final ImageView imageView = (ImageView) convertView.findViewById(com.welvavik.rcu.R.id.image);
            Picasso.with(getContext()).load(content.getThumbnailPath())
                    .placeholder(getPlaceHolder()).into(imageView, new Callback() {
                @Override
                public void onError() {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.ic_default);
                    // The fragment may be detached by the time the load fails; getActivity then
                    // returns null and the background is left as it was.
                    if (getActivity() != null) {
                        imageView.setBackgroundColor(getActivity().getResources().getColor(
                                R.color.hu_text_more_light_gray));
                    }
                }
                @Override
                public void onSuccess() {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
            TextView textView = (TextView) convertView.findViewById(com.welvavik.rcu.R.id.title);
            textView.setText(content.getTitle());
            TextView descriptionView = (TextView) convertView.findViewById(R.id.description);
            Date date = content.getReleaseDate();
            if (date != null) {
                // Date as day.month.year, followed by the formatted duration when the JSON holds a
                // numeric one.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", new Locale("en","US"));
                String subTitle = sdf.format(date);
                // optString returns an empty string when the key is absent, and parseLong then
                // throws.
                String duration = content.toJSON().optString("duration");
                try {
                    subTitle += UiUtils.stringFormatSec(getContext(), Long.parseLong(duration));
                } catch (NumberFormatException e) {
                    // no usable duration: show the date only
                }
                descriptionView.setText(subTitle);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                // GONE also hides the line in a reused row that showed a date before.
                descriptionView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
