/*
 * Shows a paged list of video contents, filtered by a genre or category id or, when no id is
 * given, by a date mDayOffset days from today. Each time onMoreContent is called with the current
 * page number, it requests the next 20 items from the Videociety search and appends them to the
 * adapter. An empty page or a failed request records that page as the last one, so later calls
 * stop. mRequestPageNumber blocks a second request for the same page. ContentsAdapter shows each
 * item's thumbnail, UltraViolet badge, title, and year with duration.
 */
package com.welvavik.humaxcast.model.videociety;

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
import com.welvavik.metadata.provider.videociety.Videociety;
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

public class VideoContentsFragment extends ContentsFragment {
	
	private String mGenre;
	/**
	 * Days added to today for the date filter. newInstance never stores it, so a fragment built
	 * with arguments reads -1 (yesterday), and one without arguments reads 0.
	 */
	private int mDayOffset;
	/**
	 * Decides whether mGenre is sent as a GENRE or a CATEGORY filter. A missing value means
	 * CATEGORY.
	 */
	private VideoCietyActivity.Group mSelectedGroup;
	
    /**
     * Page number of the latest request. Integer.MAX_VALUE means no request has been made yet.
     */
    private int mRequestPageNumber;
	/**
	 * Page after which nothing more is loaded. Integer.MAX_VALUE means the end has not been found
	 * yet.
	 */
	private int mLastPageNumber;
	
	/* life cycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Bundle args = getArguments();
		if(args != null) {
			mGenre = args.getString("genre", null);
			mDayOffset = args.getInt("dayOffset", -1);
		} else {
			mGenre = null;
			mDayOffset = 0;
		}
		mSelectedGroup = args != null ? (VideoCietyActivity.Group)args.get("group") : null;
        // Both start at MAX_VALUE, so the first call passes both checks for any real page number.
        mRequestPageNumber = Integer.MAX_VALUE;
        mLastPageNumber = Integer.MAX_VALUE;

		Log.d("VideoContentsFragment with genre=" + mGenre + " (or day before=" + mDayOffset +")");
	}

	@Override
    public void onResume() {
        super.onResume();
    }

	/* factory method */
	public static VideoContentsFragment newInstance(String genreId, VideoCietyActivity.Group type) {
		VideoContentsFragment f = new VideoContentsFragment();
		Bundle args = new Bundle();
		args.putString("genre", genreId);
		args.putSerializable("group", type);
		f.setArguments(args);
		return f;
	}

	/* impls */
	@Override
	protected void onMoreContent(final int currentPageNumber) {
		Log.d(Log.Trace.here() + ": currentPageNumber="+ currentPageNumber);

		// Out of last page or already requested page?
        if (mLastPageNumber <= currentPageNumber || mRequestPageNumber == currentPageNumber) 
          	return;        
		// Mark this page as requested
        mRequestPageNumber = currentPageNumber;
	  	// Request more contents
        updateContentState(true);
        Videociety.Api.Param param = new Videociety.Api.Param();
		if(mGenre != null) {
			if(mSelectedGroup == VideoCietyActivity.Group.GENRE) {
		    	param.filter(Videociety.Api.Param.Filter.GENRE, mGenre);
		    } else {
		    	param.filter(Videociety.Api.Param.Filter.CATEGORY, mGenre);
		    }
		} else {			
			// Formats the date with the US locale so the digits and the yyyy-MM-dd layout do not
			// depend on the device language.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, mDayOffset);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
			param.filter(Videociety.Api.Param.Filter.DATE, formatter.format(cal.getTime()));
		}
	    // Asks for the page after the current one, so currentPageNumber 0 requests page 1.
	    param.pageSize(20).pageNumber(currentPageNumber + 1);
		Videociety.with(getActivity()).search(param, new Videociety.Api.Response<List<Content>>() {
                @Override
                public void onSuccess(List<Content> contents) {
                  	ArrayAdapter<Content> adapter = getAdapter();
					adapter.addAll(contents);
					adapter.notifyDataSetChanged();
					
					// An empty page ends paging, and if nothing was ever added the no-content
					// screen can now appear.
					if (contents.size() == 0) {
				  		// No more pages after this page
				  		mLastPageNumber = currentPageNumber;				  
				  		// If the last page is the first page, then display No content screen
				  		showOrHideNoContent();
					
                  	}
				  	// Free to request content
					updateContentState(false);				
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.w("Failed to get content: page=" + currentPageNumber + ", e=" + e);
                    // No more pages after this page
					mLastPageNumber = currentPageNumber;				
				  	// If the last page is the first page, then display No content screen
				  	showOrHideNoContent();				
				  	// Free to request content
				  	updateContentState(false);
                }
            });
	}

	@Override
    protected ArrayAdapter<Content> createContentAdapter() {
        return new ContentsAdapter(getActivity());
    }

	private class ContentsAdapter extends ArrayAdapter<Content> {
		/**
		 * Three overlay colors shown as placeholders while thumbnails load.
		 */
		List<Integer> mPlaceHolders = new ArrayList<Integer>();
		
		public ContentsAdapter(Context con) {
			super(con, 0);
			mPlaceHolders.add(R.color.van_mint_white_25_overlay);
			mPlaceHolders.add(R.color.van_lime_white_25_overlay);
			mPlaceHolders.add(R.color.van_yellow_white_25_overlay);			
		}

		private int getPlaceHolder() {		
			// Each bind picks one of the placeholder colors at random.
			int idx = new Random().nextInt(mPlaceHolders.size());
			return mPlaceHolders.get(idx);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate a view template
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());			
				convertView = inflater.inflate(R.layout.layout_contents_fixed_item, parent, false);
			}
			final Content content = getItem(position);
			// Thumbnail image
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);			
			Picasso.with(getContext())
						.load(content.getThumbnailPath())
						.placeholder(getPlaceHolder())
					    .into(imageView, new Callback() {
		            @Override
		            public void onSuccess() {
		                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            }

		            @Override
		            public void onError() {
		                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		                imageView.setImageResource(R.drawable.ic_default);
						// The load can fail after the fragment is detached, so the background
						// color is set only while an activity is present.
						if(getActivity() != null)
							imageView.setBackgroundColor(getActivity().getResources().getColor(R.color.hu_text_more_light_gray));
		            }
		        });
		
			ImageView vudu = ((ImageView)convertView.findViewById(R.id.icon_ultraviolet));
			if(UiUtils.isUltraViolet(content)) 
				vudu.setVisibility(View.VISIBLE);
			else 
				vudu.setVisibility(View.GONE);
		
			// Title
			TextView title = ((TextView)convertView.findViewById(R.id.title));
			title.setText(content.getTitle());
		
			// Addition info
			TextView desc = ((TextView)convertView.findViewById(R.id.description));
			// The description is shown only when a release date exists. The duration is appended
			// to the year, followed by "." only when it is above zero.
			Date date = content.getReleaseDate();
			if(date != null) {		
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy", new Locale("en", "US"));
				String result = formatter.format(date);
				// A missing or non-numeric duration reads as 0, leaving the year alone.
				long duration = content.toJSON().optLong("duration");
				result += UiUtils.stringFormatMin(getContext(), duration);
				if(duration > 0)
					result += ".";
				desc.setText(result);
				desc.setVisibility(View.VISIBLE);
			} else {
				desc.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
