/*
 * Shows a detail screen for one Content item, with its title, an info line, genres, a blurred
 * header, a poster, an UltraViolet badge and a fragment supplied by the subclass. A cast menu
 * action sends the item's URI to the connected device. Subclasses provide the item and the
 * fragment through getContent and getContentFragment. If getContent returns null, onCreate
 * finishes before any view is bound. Scroll callbacks move the header with a parallax effect and
 * fade the toolbar and status-bar tint to the primary color over mHeaderHeight pixels, which is
 * measured once after the first layout.
 */
package com.welvavik.humaxcast.model.videociety;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.widget.ScrimInsetsFrameLayout;
import com.welvavik.humaxcast.HumaxCast;
import com.welvavik.humaxcast.HumaxCastActivity;
import com.welvavik.metadata.Content;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;
import com.welvavik.util.UiUtils;
import com.manuelpeinado.fadingactionbar.view.ObservableScrollView;
import com.manuelpeinado.fadingactionbar.view.OnScrollChangedCallback;
import com.picassotransformations.renderscript.RSGaussianBlurTransformation;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class VideoContentDetailActivity extends HumaxCastActivity implements 
	                                                                                OnScrollChangedCallback,
																					Toolbar.OnMenuItemClickListener {	
	private Toolbar mToolbar;	
    private ObservableScrollView mScrollableContainer;
    private ViewGroup mContentContainer;
    private ImageView mHeaderImage;
    private ImageView mItemImage;
    private View mHeaderCover;
    /**
     * Scroll distance over which the header fades in. It stays 0 until the first layout, and while
     * it is 0 or below, onScroll keeps the header fully opaque.
     */
    private int mHeaderHeight;
	private int mPrimaryColor;
    private static final float PARALLAX_FACTOR = 0.5f;
	private Content mContent;
	/**
	 * Non-null only on KitKat and later, once applyTranslucent has run; other code tests it to
	 * decide whether the status bar is tinted and subtracted from the header height.
	 */
	private SystemBarTintManager mTintManager = null;

	/* life cycle */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.trace();		
		setContentView(R.layout.activity_video_content_detail);	
		// Runs right after setContentView so that R.id.main exists, and before the layout listener
		// below reads mTintManager.
		applyTranslucent();
		mContent = getContent();
		// Without content there is nothing to show, so the activity closes before touching any
		// view.
		if(mContent == null) {
			finish();
	 		return;	
		} 
        mScrollableContainer = (ObservableScrollView) findViewById(R.id.scrollable_container);
        mContentContainer = (ViewGroup) findViewById(R.id.container);
        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        mItemImage = (ImageView) findViewById(R.id.item_image);
        mHeaderCover = findViewById(R.id.header_cover);
		mToolbar = getActionBarToolbar();
		mToolbar.setNavigationIcon(R.drawable.btn_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });
		((RobotoTextView)findViewById(R.id.title)).setText(mContent.getTitle());		
		additionInfo(mContent);
		((RobotoTextView)findViewById(R.id.genre)).setText(stringFormatGenres(mContent.getGenres()));		
		mScrollableContainer.setOnScrollChangedCallback(this);
		mPrimaryColor = getResources().getColor(R.color.van_primary_dark);
		// The header starts fully transparent, matching scroll position 0.
		setHeaderAlpha(0);
        mHeaderHeight = 0;
		// Heights are only known after layout, and the listener removes itself, so the value is
		// measured once. Example: a 300 px cover, a 56 px toolbar and a 24 px status bar give 220.
		mHeaderCover.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        public void onGlobalLayout() {
	            // Before API 16 the removal method has the older, deprecated name.
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	              	mHeaderCover.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            } else {
	              	mHeaderCover.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            }
	            mHeaderHeight = mHeaderCover.getHeight() - mToolbar.getHeight();
				if(mTintManager != null)
					mHeaderHeight -= UiUtils.getStatusBarHeight(VideoContentDetailActivity.this);
	        }
	    });
		mHeaderCover.setBackgroundResource(R.color.van_primary_dark);
        getSupportFragmentManager().beginTransaction()
										    .add(R.id.content_holder, getContentFragment())
										    .commit();		
		// The header shows the thumbnail with a Gaussian blur of radius 15, and a default drawable
		// while it loads.
		Picasso.with(this)
		         .load(mContent.getThumbnailPath())
		         .placeholder(R.drawable.thumbnail_detail_default)
		         .transform(new RSGaussianBlurTransformation(this,15))             
		         .into(mHeaderImage);		
		// On success the poster fills its view with center-crop; on failure a default icon is
		// shown centered inside.
		Picasso.with(this).load(mContent.getPosterPath()).into(mItemImage, new com.squareup.picasso.Callback() {
	          		@Override
	          		public void onSuccess() {
	              		mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	          		}

	          		@Override
	          		public void onError() {
	              		mItemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	              		mItemImage.setImageResource(R.drawable.ic_default);
	          		}
	      	});

		ImageView vudu = ((ImageView)findViewById(R.id.icon_ultraviolet_detail));
		if(UiUtils.isUltraViolet(mContent)) 
			vudu.setVisibility(View.VISIBLE);
		else 
			vudu.setVisibility(View.GONE);
    }	
	
 	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_cast:
                onCastClicked();
                break;
            default:
            	break;
        }
        // The cast action is handled here but is still passed to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    } 

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cast, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    protected void onDestroy() { 
		super.onDestroy();
        Log.trace();        
    }	
	
	/**
	 * Does nothing while no HumaxCast connection exists.
	 */
	protected void onCastClicked() {
		if(getHumaxCast() != null) 
        	getHumaxCast().api().playAsync(mContent.getUri(), null);
	}
	
	@Override
    public void onScroll(int l, int scrollPosition) {
        // Scroll the heading image
        // Fade in/out the gradient
        float newAlpha = 0.0f;
        // Example with mHeaderHeight 220 and a 300 px cover at scroll 110: the image moves to Y 55
        // (half the scroll speed), alpha is 0.5 and the cover moves to 300 - 220 + 110 = 190. At
        // 220 or beyond, the cover sits at 0 with alpha 1.
        if (mHeaderHeight > 0 && scrollPosition < mHeaderHeight) {
            mHeaderImage.setY(scrollPosition * PARALLAX_FACTOR);
            if (scrollPosition > 0)
                newAlpha = (float) scrollPosition / mHeaderHeight;
            mHeaderCover.setY(mHeaderCover.getHeight() - mHeaderHeight + scrollPosition);
        } else {
            mHeaderCover.setY(0);
            newAlpha = 1.0f;
        }
        mHeaderCover.setAlpha(newAlpha);
        // Tint the header
        setHeaderAlpha(newAlpha);
    }
    
	protected void setHeaderAlpha(float alpha) {
        // The same translucent primary color is applied to the status-bar tint and to the toolbar,
        // so the two fade together.
        int newColor = UiUtils.setColorAlpha(mPrimaryColor, alpha);
		if(mTintManager != null) 
        	mTintManager.setStatusBarTintColor(newColor);        
		mToolbar.setBackgroundColor(newColor);
    }
		
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void applyTranslucent() {
		// Ask Android to leave space for the status bar using the
		// FLAG_TRANSLUCENT_STATUS window flag.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("applyTranslucent to " + getClass().getSimpleName());

            // Translucent status bar.
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            // Lets the window draw under the status bar; the tint manager then paints a view
            // behind it.
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            getWindow().setAttributes(winParams);

            mTintManager = new SystemBarTintManager(this);
            // enable status bar tint
            mTintManager.setStatusBarTintEnabled(true);

            // Modify top margin of our Toolbar so it appears below the status bar.
            ScrimInsetsFrameLayout scrimInsets = (ScrimInsetsFrameLayout) findViewById(R.id.main);
            // Pushes the toolbar down by the top inset. insets.top is put back before returning,
            // so the caller sees the rect unchanged.
            scrimInsets.setOnInsetsCallback(new ScrimInsetsFrameLayout.OnInsetsCallback() {
                @Override
                public void onInsetsChanged(Rect insets) {
                    Toolbar toolbar = mToolbar;
                   	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
					lp.topMargin = insets.top;
                    int old = insets.top;
                    insets.top += toolbar.getHeight();
                    toolbar.setLayoutParams(lp);
                    insets.top = old;
                }
            });
        }
    }
	
	@Override
    protected void onConnected(ICommandSender sender, HumaxCast api) {
        super.onConnected(sender, api);       
    }
    
    @Override
    public void onDisconnected() {        
        super.onDisconnected();
    }
		
	@Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true only for the cast item, so the toolbar handles other items itself.
        boolean handle = true;
		switch (menuItem.getItemId()) {
            case R.id.action_cast:
                onCastClicked();
                break;
            default:
                handle = false;
		} 		
        return handle;
    }
	
	abstract protected Content getContent();    
    abstract protected Fragment getContentFragment();
	
	/**
	 * Joins the names with ", ": {"Drama","Comedy"} gives "Drama, Comedy", and an empty array
	 * gives "". The array must be non-null.
	 */
	private String stringFormatGenres(String[] genres) {
		String result = "";
		int i , len;
		for(i = 0, len = genres.length; i < len; i++) {
			result += genres[i];
			if(i < len - 1)
				result += ", ";
		}		
		return result; 
	}
	
	/**
	 * Builds "<year><duration> | <rating label> <rating> | <country>". The year is joined to the
	 * duration with no separator, and it is left out when there is no release date.
	 */
	private void additionInfo(Content content) {
		String result = "";
		Date date = content.getReleaseDate();
		if(date != null) {		
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy", new Locale("en", "US"));
			result = formatter.format(date);
		}
		// A missing or non-numeric "duration" reads as 0, which adds no duration.
		String min = UiUtils.stringFormatMin(this, content.toJSON().optLong("duration"));
		String fsk = getString(R.string.videociety_fsk) + " " + content.toJSON().optString("rating");
		String lang = UiUtils.getStringArray(content, "country");
		result += min + " | " + fsk + " | " + lang;
		((RobotoTextView)findViewById(R.id.addition_info)).setText(result);
	}
}
