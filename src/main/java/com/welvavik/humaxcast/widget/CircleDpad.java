/*
 * Circular five-way pad drawn as an image. A touch inside the outer radius picks CENTER or one of
 * four directions by its distance and angle from the view centre, shows that key's pressed image
 * and reports the press to the listener; lifting or cancelling reports the release. onSizeChanged
 * calls prepare, which turns the percentage attributes into the pixel radii that onTouchEvent
 * uses. mLastPressed carries the held key from ACTION_DOWN to ACTION_UP, so at most one key is
 * pressed per gesture.
 */
package com.welvavik.humaxcast.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.util.KeyUtil;
import com.squareup.picasso.Picasso;

public class CircleDpad extends ImageView {
    private int mCenterX;
    private int mCenterY;
    /**
     * Half of the shorter side, the largest circle that fits; the two radii below are pixel
     * percentages of it.
     */
    private int mSquareRadius;
    private int mRadiusCenter;
    private int mRadiusFourWay;
    private float mRadiusPercentForWay;
    private float mRadiusPercentOk;

    /**
     * Each pad keeps the pressed images of its own attributes.
     */
    private int mBitmapLeftPressedResId;
    private int mBitmapRightPressedResId;
    private int mBitmapUpPressedResId;
    private int mBitmapDownPressedResId;
    private int mBitmapCenterPressedResId;

    /**
     * Key held since the last accepted ACTION_DOWN, or NONE when idle; a new press starts only
     * from NONE.
     */
    private KeyUtil.FiveWay mLastPressed = KeyUtil.FiveWay.NONE;

    private OnCircleDpadListener listener = null;

    public interface OnCircleDpadListener {
        void onDpadClicked(KeyUtil.FiveWay position, boolean pressed);
    }

    public void setOnCircleDpadListener(OnCircleDpadListener l) {
        listener = l;
    }

    public CircleDpad(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleDpad);
        try {
            // The outer radius defaults to 100% and the centre to 20%.
            mRadiusPercentForWay = a.getFloat(R.styleable.CircleDpad_radiusPercentFourWay, 100);
            mRadiusPercentOk = a.getFloat(R.styleable.CircleDpad_radiusPercentCenter, 20);

            mBitmapLeftPressedResId = a.getResourceId(R.styleable.CircleDpad_leftPressed, 0);
            mBitmapRightPressedResId = a.getResourceId(R.styleable.CircleDpad_rightPressed, 0);
            mBitmapUpPressedResId = a.getResourceId(R.styleable.CircleDpad_upPressed, 0);
            mBitmapDownPressedResId = a.getResourceId(R.styleable.CircleDpad_downPressed, 0);
            mBitmapCenterPressedResId = a.getResourceId(R.styleable.CircleDpad_centerPressed, 0);
            // preload the pressed images
            Picasso.with(context).load(mBitmapLeftPressedResId).noFade().fetch();
            Picasso.with(context).load(mBitmapRightPressedResId).noFade().fetch();
            Picasso.with(context).load(mBitmapUpPressedResId).noFade().fetch();
            Picasso.with(context).load(mBitmapDownPressedResId).noFade().fetch();
            Picasso.with(context).load(mBitmapCenterPressedResId).noFade().fetch();
        } finally {
            a.recycle();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions get the spec of the smaller side so the view stays square. Sizes are
        // compared, and an unspecified side has no limit, so it is never the smaller.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        if (width > height) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        prepare();
    }

    /**
     * Uses the drawing rect, so the centre follows any scroll offset of the view.
     */
    private void prepare() {
        Rect rect = new Rect();
        this.getDrawingRect(rect);
        mCenterX = rect.centerX();
        mCenterY = rect.centerY();
        // Example for a 400 by 300 view with the defaults: centre (200,150), square radius 150,
        // centre radius 150*20/100 = 30 and outer radius 150.
        mSquareRadius = mCenterX > mCenterY ? mCenterY : mCenterX;
        mRadiusCenter = (int) (mSquareRadius * mRadiusPercentOk / 100);
        mRadiusFourWay = (int) (mSquareRadius * mRadiusPercentForWay / 100);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Swallow touches in the bottom-right corner while no key is pressed
        if (event.getX() > this.getWidth() * 0.8 && event.getY() > this.getHeight() * 0.8) {
            // ACTION_DOWN here is consumed without a press. ACTION_UP with a key held has no
            // return, falls through to default, and so reaches the release branch below, where the
            // held key is still reported.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mLastPressed == KeyUtil.FiveWay.NONE) {
                        setImageBitmap(null);
                        return true;
                    }
                default:
                    break;
            }
        }

        // A touch farther than mRadiusFourWay from the centre is not consumed and goes to the
        // superclass, and so does a second ACTION_DOWN while a key is held.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mLastPressed == KeyUtil.FiveWay.NONE) {
            int tX = (int) event.getX();
            int tY = (int) event.getY();
            // The vector runs from the touch to the centre. A touch left of centre gives 0 degrees
            // (LEFT), above gives 90 (UP), and right gives ±180 (RIGHT). Both +45 and -45 count as
            // LEFT.
            int distanceX = mCenterX - tX;
            int distanceY = mCenterY - tY;
            int distance = (int) Math.hypot(distanceX, distanceY);
            if (distance < mRadiusFourWay) {
                if (distance < mRadiusCenter) {
                    Picasso.with(this.getContext()).load(mBitmapCenterPressedResId).noFade().into(this);
                    mLastPressed = KeyUtil.FiveWay.CENTER;
                } else {
                    float angle = (float) Math.atan2(distanceY, distanceX);
                    // The cast truncates toward zero, so 45.9 degrees becomes 45 and counts as
                    // LEFT. With centre (200,200), a touch at (200,280) gives distanceY -80, an
                    // angle of -90 and DOWN, and a touch at (250,200) gives 180 and RIGHT.
                    int degree = (int) Math.toDegrees(angle);

                    if (degree <= 135 && degree >= -135) {
                        if (degree > 45) {
                            Picasso.with(this.getContext()).load(mBitmapUpPressedResId).noFade().into(this);
                            mLastPressed = KeyUtil.FiveWay.UP;
                        } else if (degree >= -45) {
                            Picasso.with(this.getContext()).load(mBitmapLeftPressedResId).noFade().into(this);
                            mLastPressed = KeyUtil.FiveWay.LEFT;
                        } else if (degree < -45) {
                            Picasso.with(this.getContext()).load(mBitmapDownPressedResId).noFade().into(this);
                            mLastPressed = KeyUtil.FiveWay.DOWN;
                        }
                    } else {
                        Picasso.with(this.getContext()).load(mBitmapRightPressedResId).noFade().into(this);
                        mLastPressed = KeyUtil.FiveWay.RIGHT;
                    }

                }
                // Reports the press once per accepted ACTION_DOWN; returning true keeps the rest
                // of the gesture coming to this view.
                if (listener != null)
                    listener.onDpadClicked(mLastPressed, true);
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Reports whichever key was held, or NONE, then resets so the next ACTION_DOWN can
            // start a press. A gesture that a parent takes over ends in a cancel, released alike.
            setImageDrawable(null);
            if (listener != null)
                listener.onDpadClicked(mLastPressed, false);
            mLastPressed = KeyUtil.FiveWay.NONE;
            return true;
        }
        return super.onTouchEvent(event);
    }

}
