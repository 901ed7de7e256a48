package com.welvavik.humaxcast.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.mobile.playmote.phone.R;

public class GroupedFlowView extends LinearLayout {
	/**
	 * Title of the group view
	 */
	private String mTitle;
	/**
	 * More string of the group view
	 */
	private String mMore;
	/**
	 * Container which keeps contents
	 */
	private LinearLayout mContainer = null;
	/**
	 * Adapter for content
	 */
	private Adapter mAdapter = null;
	/**
	 * OnClickListener called when 'more' clicked
	 */
	private OnClickListener mOnMoreClickListener = null;
	/**
	 * OnItemClickListener called when a content is clicked
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = null;

	public GroupedFlowView(Context context) {
		super(context);
		init(null, 0);
	}

	public GroupedFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public GroupedFlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Reads the title and the 'more' text. Either may be null.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.GroupedFlowView, defStyle, 0);
		mTitle = a.getString(R.styleable.GroupedFlowView_groupTitle);
		mMore = a.getString(R.styleable.GroupedFlowView_groupMore);
		a.recycle();
	}

	/**
	 * Set content by adapter
	 * 
	 * @param adapter
	 *            to set
	 * @param cell_width
	 *            view width of cell
	 * @param cell_space
	 *            view space between cell
	 */
	public void setAdapter(Adapter adapter, int cell_width, int cell_space) {
		// Earlier cells are removed first, so calling this again replaces the content instead of
		// appending to it.
		this.mAdapter = adapter;
		removeAllContents();

		if( mAdapter != null ) {
			for( int i = 0; i < mAdapter.getCount(); i++ ) {
				// No convertView is passed, so every cell is created fresh. Null views are
				// skipped, but positions still follow adapter indexes.
				View content = mAdapter.getView(i, null, this);
				if( content != null ) {
					content.setClickable(true);
					content.setOnClickListener(new OnItemClickListener(i));
					ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(
							cell_width, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Edge cells get double spacing. Example with cell_space 8: the first cell has
					// start 16, middle cells have start 8, and the last has start 8 and end 16. A
					// single cell gets 16 on both sides.
					int start_margin = cell_space;
					int end_margin = 0;
					if (i == 0) {
						start_margin = cell_space * 2;
					}
					if (i == mAdapter.getCount()-1 && cell_space > 0) {
						end_margin = cell_space * 2;
					}
					((MarginLayoutParams) param).setMargins(start_margin, 0, end_margin, 0);
					addContent(content, param);
				}
			}
		}
		// Reapplies title and 'more' text to the child views and refreshes the container
		// reference.
		onFinishInflate();
	}

	/**
	 * Set/Change title of group view
	 * 
	 * @param title
	 *            title to set
	 */
	public void setTitle(String title) {
		mTitle = title;
		TextView tv = (TextView) findViewById(com.welvavik.rcu.R.id.title);
		tv.setText(mTitle);
	}

	/**
	 * Set/Change more of group view
	 * 
	 * @param more
	 *            more string to set
	 */
	public void setMore(String more) {
		mMore = more;
		TextView tv  = (TextView)findViewById(R.id.more);
		tv.setText(mMore);
		// The click handler is attached only for non-null text. It reads mOnMoreClickListener at
		// click time, so the listener may be set later.
		if( mMore != null ) {
			tv.setClickable(true);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if( mOnMoreClickListener != null )
						mOnMoreClickListener.onClick(v);
				}
			});
		}
	}

	/**
	 * Set OnClickListener called when 'more' clicked
	 * 
	 * @param listener
	 *            OnClickListener
	 */
	public void setOnMoreClickListener(OnClickListener listener) {
		mOnMoreClickListener = listener;
	}

	/**
	 * Set OnItemClickListener called when a content is clicked
	 * 
	 * @param listener
	 *            onItemClickListener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setTitle(mTitle);
		setMore(mMore);
		// Requires a child with id container. addContent and removeAllContents look it up again if
		// this has not run yet.
		mContainer = (LinearLayout) findViewById(R.id.container);
	}

	/**
	 * Add a new content into container
	 * 
	 * @param content
	 *            content to add
	 * @param param
	 *            LayoutParams of the content
	 */
	public void addContent(View content, ViewGroup.LayoutParams param) {
		if( mContainer == null )
			mContainer = (LinearLayout) findViewById(R.id.container);
		mContainer.addView(content, param);
	}

	/**
	 * Remove all contents in the container
	 */
	public void removeAllContents() {
		if( mContainer == null )
			mContainer = (LinearLayout) findViewById(R.id.container);
		mContainer.removeAllViews();
	}

	/**
	 * Inner class used for adapting AdapterView.OnItemClickListener
	 */
	private class OnItemClickListener implements OnClickListener {
		private int mPosition;

		public OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			if( mOnItemClickListener != null ) {
				// The listener receives a null parent and id -1. Only the view and position are
				// meaningful.
				mOnItemClickListener.onItemClick(null, v, mPosition, -1);
			}
		}
	}
}
