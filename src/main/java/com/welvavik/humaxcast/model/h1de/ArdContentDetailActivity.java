/*
 * Shows one content item under a large header image, with a toolbar and status bar that fade from
 * transparent to the primary dark color as the page scrolls. Subclasses supply the content and the
 * fragment that fills the body, and the activity finishes at once if getContent returns null.
 * onCreate wires the views, measures the fade distance once after the first layout, and registers
 * itself for scroll events. onScroll then moves the image and cover and hands an alpha to
 * setHeaderAlpha. The cast action, from either the options menu or the toolbar, plays the
 * content's URI on the connected device.
 */
package com.welvavik.humaxcast.model.h1de;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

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
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;

public abstract class ArdContentDetailActivity extends HumaxCastActivity
    implements OnScrollChangedCallback, Toolbar.OnMenuItemClickListener {

    private View mHeaderCover;
    private ImageView mHeaderImage;
    private ObservableScrollView mScrollableContainer;
    private ViewGroup mContentContainer;
    /**
     * Scroll distance over which the header fades: zero until the first layout pass, then cover
     * height minus toolbar height, minus the status bar height when the status bar is translucent.
     */
    private int mHeaderHeight;
    private Toolbar mToolbar;
    private int mPrimaryColor;
    /**
     * Stays null below KitKat, so every tint step checks it; whether it is set also decides
     * whether the status bar height is subtracted from mHeaderHeight.
     */
    private SystemBarTintManager mTintManager = null;
    private Content mContent;
    
    /**
     * The header image moves at half the scroll speed.
     */
    private static final float PARALLAX_FACTOR = 0.5f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.trace();

        setContentView(R.layout.activity_ard_content_detail);
        // Must run before setHeaderAlpha and the layout listener, since both read mTintManager,
        // which this call creates; its insets callback reads mToolbar only when it fires, not now.
        applyTranslucent();

        mContent = getContent();
        if (mContent == null) {
            finish();
            return;
        }

        mScrollableContainer = (ObservableScrollView) findViewById(R.id.scrollable_container);
        mContentContainer = (ViewGroup) findViewById(R.id.container);
        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        mHeaderCover = findViewById(R.id.header_cover);
        mToolbar = this.getActionBarToolbar();
        mToolbar.setNavigationIcon(R.drawable.btn_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mScrollableContainer.setOnScrollChangedCallback(this);
        mPrimaryColor = getResources().getColor(R.color.van_primary_dark);
        // Starts fully transparent so the header image shows through the toolbar and status bar.
        setHeaderAlpha(0f);

        mHeaderHeight = 0;
        // Heights are zero before layout, so the fade distance is measured on the first global
        // layout and the listener then removes itself. Example: cover 600 px, toolbar 112 px,
        // status bar 48 px gives mHeaderHeight 440.
        mHeaderCover.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need
                // the deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mHeaderCover.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mHeaderCover.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                mHeaderHeight = mHeaderCover.getHeight() - mToolbar.getHeight();
                if (mTintManager != null) {
                    mHeaderHeight -= UiUtils.getStatusBarHeight(ArdContentDetailActivity.this);
                }
            }
        });
        mHeaderCover.setBackgroundResource(R.color.van_primary_dark);

        getSupportFragmentManager().beginTransaction().add(R.id.content_holder,
                getContentFragment()).commit();

        Picasso.with(this).load(mContent.getThumbnailPath())
                .placeholder(R.drawable.thumbnail_detail_default).into(mHeaderImage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast action is handled here and the item is still passed on to the superclass.
        switch (item.getItemId()) {
        case R.id.action_cast:
            onCastClicked();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.trace();
    }

    protected abstract Content getContent();

    protected abstract Fragment getContentFragment();

    protected void onCastClicked() {
        if (getHumaxCast() != null) {
            getHumaxCast().api().playAsync(mContent.getUri(), null);
        }
    }

    /**
     * Within the fade distance the image scrolls at half speed, alpha grows linearly and the cover
     * rides up with the scroll. At or past that distance, or before the first layout while
     * mHeaderHeight is 0, the cover sits at the top fully opaque. Example with mHeaderHeight 440
     * and cover height 600: y 220 gives image Y 110, alpha 0.5 and cover Y 380.
     */
    @Override
    public void onScroll(int x, int y) {
        float alpha;

        if (mHeaderHeight > 0 && y < mHeaderHeight) {
            mHeaderImage.setY((float) y * PARALLAX_FACTOR);
            alpha = y > 0 ? (float) y / mHeaderHeight : 0f;
            mHeaderCover.setY(mHeaderCover.getHeight() - mHeaderHeight + y);
        } else {
            mHeaderCover.setY(0f);
            alpha = 1f;
        }

        mHeaderCover.setAlpha(alpha);
        setHeaderAlpha(alpha);
    }

    /**
     * Applies the primary color at the given alpha to the toolbar background and, when a tint
     * manager exists, to the status bar.
     */
    protected void setHeaderAlpha(float alpha) {
        int color = UiUtils.setColorAlpha(mPrimaryColor, alpha);

        if (mTintManager != null) {
            mTintManager.setStatusBarTintColor(color);
        }
        mToolbar.setBackgroundColor(color);
    }
	
	/**
	 * On KitKat and later, lays the window out under a translucent status bar, tints that bar
	 * through SystemBarTintManager and pushes the toolbar down by the top inset. On older releases
	 * it does nothing and mTintManager stays null.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyTranslucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("applyTranslucent to " + getClass().getSimpleName());

            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            getWindow().setAttributes(winParams);

            mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintEnabled(true);

            ScrimInsetsFrameLayout scrimInsets = (ScrimInsetsFrameLayout) findViewById(R.id.main);

            scrimInsets.setOnInsetsCallback(new ScrimInsetsFrameLayout.OnInsetsCallback() {
                @Override
                public void onInsetsChanged(Rect insets) {
                	Toolbar toolbar = mToolbar;
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                    // The top margin equals the status bar inset, so the toolbar sits just below
                    // the bar. insets.top is put back before returning.
                    lp.topMargin = insets.top;
                    int top = insets.top;
                    insets.top += toolbar.getHeight();
                    toolbar.setLayoutParams(lp);
                    insets.top = top;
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

    /**
     * Toolbar click path: returns true only for the cast action, so other items are left
     * unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.action_cast:
            onCastClicked();
            break;
        default:
            return false;
        }
        return true;
    }

}
