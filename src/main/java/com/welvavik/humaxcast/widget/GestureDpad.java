/*
 * Implements a circular on-screen direction pad: a touch that starts inside a circle around the
 * view's center becomes either a center click or one of four directions, reported to a listener
 * with vibration and a click sound. The view stacks a background panel image and a pointer image,
 * and the pointer follows the finger, clamped along the chosen axis. Each gesture runs down, then
 * moves, then up or cancel; the first decisive move locks the direction until release, and
 * center() then resets the shared state. The bottom-right corner instead acts as a switch to a
 * touchpad mode.
 */
package com.welvavik.humaxcast.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvavik.mobile.playmote.phone.R;
import com.squareup.picasso.Picasso;

/**
 * A RelativeLayout that onMeasure forces square. prepare() must run after each size change so the
 * radii and center match the new size; before that the radii are zero, so almost every down is
 * rejected.
 */
public final class GestureDpad extends RelativeLayout {
    /**
     * onDpadClicked fires for a tap released in the dead zone, onDpadMoved for the press and
     * release of a direction, and the third callback for a tap released in the bottom-right toggle
     * corner.
     */
    public interface CircleGestureDpadListener {
        public void onDpadClicked ();
        /**
         * pressed is true for the press sent on the first decisive move and false for the release
         * on up or cancel.
         */
        public void onDpadMoved (final Direction move, final boolean pressed);
        public void onGuestureDpadClickedTouchPadSwicher ();
    }

    /**
     * Tangent of 45 degrees, about 1. A drag whose slope magnitude is below it counts as
     * horizontal, and one whose inverse slope is below it counts as vertical.
     */
    private static final double TAN_DIRECTION = Math.tan(Math.PI / 4);

    private CircleGestureDpadListener listener;

    private ImageView mGuesturePannel;
    private ImageView mPointer;

    /**
     * Percentages of half the inner width, so 100 means a radius equal to half the width. The
     * ignore percentage is set only from the four-way one, so the two are always equal here.
     */
    private float radiusPercent;
    private float radiusPercentOk;
    private float radiusPercentIgnore;

    /**
     * Pixel radii that prepare() derives from the percentages above; they are zero until the first
     * size change.
     */
    private int radiusTouchable; 
    private int radiusIgnore; 
    private int centerX;
    private int centerY;
    /**
     * Dead-zone radius, stored squared so isClick can compare x*x + y*y without a square root.
     */
    private int clickRadiusSqr;
    private int offsetX;
    private int offsetY;

    /**
     * Stays IDLE until a drag leaves the dead zone along an axis, then holds that direction until
     * up or cancel.
     */
    private Direction dPadDirection;
    /**
     * True only between a down inside the touchable circle and the matching up or cancel.
     */
    private boolean isDpadFocused;
    /**
     * Touch position at down; moves are measured from here, not from the view center.
     */
    private int originTouchX, originTouchY;
    private final Vibrator vibrator;
    private int mBitmapToggleTouchpadResId;
    /**
     * Its width and height place the pointer in handleActionMove and center(), for every
     * direction.
     */
    private Bitmap mBitmapPointerIdle;

    public GestureDpad(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mGuesturePannel = new ImageView(context);
        addView(mGuesturePannel);
        mPointer = new ImageView(context);
        addView(mPointer);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        // Reads the four-way and center percentages and the touchpad toggle image. The finally
        // block recycles the array even if decoding or Picasso throws.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleDpad);

        try {
            radiusPercent = typedArray.getFloat(R.styleable.CircleDpad_radiusPercentFourWay, 100);
            radiusPercentOk = typedArray.getFloat(R.styleable.CircleDpad_radiusPercentCenter, 20);
            radiusPercentIgnore = radiusPercent;
            mBitmapToggleTouchpadResId = typedArray.getResourceId(R.styleable.CircleDpad_touchpadToggle, 0);

            mBitmapPointerIdle = BitmapFactory.decodeResource(getResources(), R.drawable.btn_gesture_dpad_n);

            // Warms Picasso's cache with the toggle image, so the corner's ACTION_DOWN can show it
            // from cache.
            Picasso.with(context).load(mBitmapToggleTouchpadResId).noFade().fetch();
        } finally {
            typedArray.recycle();
        }

        // Sets the idle state and the panel background; pointer placement waits for prepare().
        initialize();
    }

    private void initialize() {
        isDpadFocused = false;

        mGuesturePannel.setScaleType(ImageView.ScaleType.FIT_XY);

        dPadDirection = Direction.IDLE;
        mGuesturePannel.setBackgroundResource(R.drawable.bg_remote_gesture_dpad);
    }

    /**
     * Center in view coordinates: prepare() halves the full width and height. Padding is not
     * subtracted here, unlike for the radii.
     */
    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCircleGestureDpadListener(final CircleGestureDpadListener l) {
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        prepare();
    }

    /**
     * Example: width 400 with no padding and the defaults 100 and 20 give touchable and ignore
     * radii of 200 and a click radius of 40, so clickRadiusSqr is 1600. The pointer is then reset
     * to the center.
     */
    public void prepare() {
        final int dpadMinWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        radiusTouchable = (int)(radiusPercent * dpadMinWidth / 200.0f);
        radiusIgnore = (int)(radiusPercentIgnore * dpadMinWidth / 200.0f);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        clickRadiusSqr = (int)(radiusPercentOk * dpadMinWidth / 200.0f);
        clickRadiusSqr *= clickRadiusSqr;

        mPointer.setImageResource(R.drawable.btn_gesture_dpad_n);
        center();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the smaller side's spec for both width and height, so the dpad is measured
        // square. Sizes are compared; an unspecified side has no limit, so it is never the smaller.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        // Uses the height spec when the width is larger, else the width spec. The panel's minimum
        // size is set to the same value, so the panel is at least the size of that square.
        if (width > height) {
            mGuesturePannel.setMinimumHeight(MeasureSpec.getSize(heightMeasureSpec));
            mGuesturePannel.setMinimumWidth(MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            mGuesturePannel.setMinimumHeight(MeasureSpec.getSize(widthMeasureSpec));
            mGuesturePannel.setMinimumWidth(MeasureSpec.getSize(widthMeasureSpec));
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        
        // touchpad bypass touch event
        if(event.getX() > this.getWidth() * 0.8
                && event.getY() > this.getHeight() * 0.8) {
            // Inside the bottom-right corner, beyond 80% of both width and height. Example: in a
            // 400 by 400 view, a touch at (330, 350) lands here, while (330, 300) does not.
            switch (event.getAction()) {
            // Shows the toggle image and consumes the down without focusing the dpad, so the dpad
            // switch ignores later moves in this gesture.
            case MotionEvent.ACTION_DOWN:
            	Picasso.with(getContext()).load(mBitmapToggleTouchpadResId).into(mGuesturePannel);
            	return true;
            case MotionEvent.ACTION_UP:
                // A drag that started on the dpad and ends in the corner falls through to the
                // normal up handling instead of switching.
                if(isDpadFocused==false){
                    mGuesturePannel.setImageBitmap(null);
                	if(listener != null) listener.onGuestureDpadClickedTouchPadSwicher();
                	return true;
                }
                break;
            }
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down outside the ignore circle declines the gesture, so no
                // later events of it reach this view.
                if(isEventOutsideIgnoredArea(x, y)) {
                    return false;
                }
                // A down between the touchable and ignore circles is still consumed but does not
                // focus the dpad. With the default equal radii, that ring is empty.
                if(isEventInsideTouchableArea(x, y)) {
                    handleActionDown(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // An up sends the release or the click and recenters the pointer.
                if (isDpadFocused) handleActionUp(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDpadFocused) {
                    handleActionMove(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture over: a pressed direction is released, with no click.
                if (isDpadFocused && dPadDirection.isMove) sendEvent(dPadDirection, false, true);
                center();
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Only arms the gesture and shows the pressed pointer; nothing is sent until a move or up
     * leaves the dead zone.
     */
    private void handleActionDown(final int x, final int y) {
        dPadDirection = Direction.IDLE;
        isDpadFocused = true;
        originTouchX = x;
        originTouchY = y;
        
        mPointer.setImageResource(R.drawable.btn_gesture_dpad_p);
    }

    private void handleActionMove(final int x, final int y) {
        RelativeLayout.LayoutParams pointerParams;
        
        final int x_diff = (x - originTouchX);
        final int y_diff = (y - originTouchY);
        // Example: with clickRadiusSqr 1600, a drag of (30, -50) gives 900 + 2500 = 3400, which is
        // outside the dead zone. It maps to UP because |x/y| = 0.6 is below 1.
        final Direction move = getDirection(x_diff, y_diff);

        // Send only one Direction Event
        if (move.isMove) {
            // Only the first directional move sends a press. After that the direction is locked,
            // so dragging onto another axis later neither sends an event nor changes the
            // direction.
            if (!dPadDirection.isMove) {
                sendEvent(move, true, true);
                dPadDirection = move;
            }
        }
        
        pointerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // The pointer is drawn at the view center shifted by the drag offset, clamped to the
        // locked direction's half of the view. Its left and top margins position it, since it is
        // wrap-content in a RelativeLayout.
        switch( dPadDirection ) {
        case DOWN:
            {
                final int guestureHeight = getHeight();
                final int guestureWidth = getWidth();
                
                final int hGuestureHalf = guestureHeight/2;
                final int wGuestureHalf = guestureWidth/2;
                
                final int pointerHeight = mBitmapPointerIdle.getHeight();
                final int pointerWidth = mBitmapPointerIdle.getWidth();
                
                int y_pos = hGuestureHalf + y_diff;

                // Keeps the pointer between the center and the bottom edge. Example: height 400,
                // pointer height 80 and y_diff 300 give y_pos 500, clamped to 320, so the top
                // margin is 280 and the pointer ends at 360.
                if((y_pos + pointerHeight) > guestureHeight)
                    y_pos = (guestureHeight - pointerHeight);
                else if(y_pos < hGuestureHalf)
                    y_pos = hGuestureHalf;
                
                pointerParams.setMargins(wGuestureHalf - pointerWidth/2, y_pos - pointerHeight/2 , 0, 0);
                mPointer.setLayoutParams(pointerParams);
            }
            break;
        case UP:
            {
                final int guestureHeight = getHeight();
                final int guestureWidth = getWidth();
                
                final int hGuestureHalf = guestureHeight/2;
                final int wGuestureHalf = guestureWidth/2;
                
                final int pointerHeight = mBitmapPointerIdle.getHeight();
                final int pointerWidth = mBitmapPointerIdle.getWidth();
                
                int y_pos = hGuestureHalf + y_diff;

                // The lower bound is the pointer height, so the pointer's top margin never goes
                // below half its height.
                if(y_pos < pointerHeight)
                    y_pos = pointerHeight;
                else if(y_pos > hGuestureHalf)
                    y_pos = hGuestureHalf;
                
                pointerParams.setMargins(wGuestureHalf - pointerWidth/2, y_pos - pointerHeight/2 , 0, 0);
                mPointer.setLayoutParams(pointerParams);
            }
            break;
        case LEFT:
            {
                final int guestureHeight = getHeight();
                final int guestureWidth = getWidth();
                
                final int hGuestureHalf = guestureHeight/2;
                final int wGuestureHalf = guestureWidth/2;
                
                final int pointerHeight = mBitmapPointerIdle.getHeight();
                final int pointerWidth = mBitmapPointerIdle.getWidth();
                
                int x_pos = wGuestureHalf + x_diff;
                
                // Mirrors UP on the x axis: x_pos stays between the pointer width and the center.
                if(x_pos < pointerWidth) 
                    x_pos = pointerWidth;
                else if(x_pos > wGuestureHalf)
                    x_pos = wGuestureHalf;
                
                pointerParams.setMargins(x_pos - pointerWidth/2, hGuestureHalf - pointerHeight/2 , 0, 0);
                mPointer.setLayoutParams(pointerParams);
            }
            break;
        case RIGHT:
            {
                final int guestureHeight = getHeight();
                final int guestureWidth = getWidth();
                
                final int hGuestureHalf = guestureHeight/2;
                final int wGuestureHalf = guestureWidth/2;
                
                final int pointerHeight = mBitmapPointerIdle.getHeight();
                final int pointerWidth = mBitmapPointerIdle.getWidth();
                
                int x_pos = wGuestureHalf + x_diff;
                
                // Mirrors DOWN on the x axis: x_pos stays between the center and the width minus
                // the pointer width.
                if((x_pos + pointerWidth) > guestureWidth)
                    x_pos = (guestureWidth - pointerWidth);
                else if(x_pos < wGuestureHalf)
                    x_pos = wGuestureHalf;
                
                pointerParams.setMargins(x_pos - pointerWidth/2, hGuestureHalf - pointerHeight/2 , 0, 0);
                mPointer.setLayoutParams(pointerParams);
            }
            break;
        // No direction is locked yet, because the finger is still in the dead zone or on an exact
        // diagonal. The pointer follows the drag offset with no clamping.
        default:
        {
            final int guestureHeight = getHeight();
            final int guestureWidth = getWidth();
            
            final int hGuestureHalf = guestureHeight/2;
            final int wGuestureHalf = guestureWidth/2;
            
            final int pointerHeight = mBitmapPointerIdle.getHeight();
            final int pointerWidth = mBitmapPointerIdle.getWidth();
            
            int y_pos = hGuestureHalf + y_diff;
            int x_pos = wGuestureHalf + x_diff;
            
            pointerParams.setMargins(x_pos - pointerWidth/2, y_pos - pointerHeight/2 , 0, 0);
            mPointer.setLayoutParams(pointerParams);
        }
        }
    }

    /**
     * Runs a last move first. A quick flick whose only decisive position is the up therefore still
     * sends a press, which is then released at once.
     */
    private void handleActionUp(final int x, final int y) {
        handleActionMove(x, y);
        if (dPadDirection.isMove) {
            sendEvent(dPadDirection, false, true);
        } else {
            // An up with no direction locked is a center click.
            onCenterAction();
        }
        center();
    }

    /**
     * Clears the focus and direction and puts the idle pointer back at the view center. It runs
     * after size changes, up and cancel.
     */
    private void center() {
        isDpadFocused = false;
        dPadDirection = Direction.IDLE;
        
        mPointer.setImageBitmap(mBitmapPointerIdle);
        
        RelativeLayout.LayoutParams pointerParams;
        pointerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pointerParams.setMargins(getWidth()/2 - mBitmapPointerIdle.getWidth()/2, getHeight()/2 - mBitmapPointerIdle.getHeight()/2, 0, 0);
        mPointer.setLayoutParams(pointerParams);
    }

    /**
     * Bounding-box test of the square around the center. A point outside that square is surely
     * outside the circle, so the multiplications are skipped.
     */
    private boolean quickDismissEvent(final int x, final int y, final int radius) {
        if ((x < getCenterX() - radius) || (x > getCenterX() + radius) || (y < getCenterY() - radius) || (y > getCenterY() + radius)) {
            return true;
        }
        return false;
    }

    /**
     * The circle edge counts as inside: when dx + dy equals r, the result is false.
     */
    private boolean isEventOutside(final int x, final int y, final int radius) {
        if (!quickDismissEvent(x, y, radius)) {
            final int dx = (x - getCenterX()) * (x - getCenterX());
            final int dy = (y - getCenterY()) * (y - getCenterY());
            final int r = (radius * radius);
            if ((dx + dy) <= r) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public boolean isEventOutsideIgnoredArea(final int x, final int y) {
        return isEventOutside(x, y, radiusIgnore);
    }

    public boolean isEventInsideTouchableArea(final int x, final int y) {
        return !isEventOutside(x, y, radiusTouchable);
    }

    public enum Direction {
        /**
         * isMove marks the four arrows; IDLE and CENTER are never sent as presses.
         */
        IDLE(false), CENTER(false), RIGHT(true), LEFT(true), UP(true), DOWN(true);
        final boolean isMove;

        Direction(final boolean move) {
            isMove = move;
        }
    }

    /**
     * Strictly inside the dead zone; a drag exactly on its radius is classified by direction.
     */
    private boolean isClick(final int x, final int y) {
        return ((x * x + y * y) < clickRadiusSqr);
      }

    /**
     * x and y are the drag offset from the down position, with y growing downward, so a negative y
     * means UP. Axis-aligned offsets are handled before the divisions to avoid dividing by zero.
     * When |x| equals |y|, neither ratio is below the tangent, so an exact diagonal returns CENTER
     * and locks nothing.
     */
    private Direction getDirection(final int x, final int y) {
        
        Direction func_ret = null;
        
        if (isClick(x, y)) {
            func_ret= Direction.CENTER;
        } else if (x == 0) {
            func_ret= (y > 0 ? Direction.DOWN : Direction.UP);
        } else if (y == 0) {
            func_ret= (x > 0 ? Direction.RIGHT : Direction.LEFT);
        } else {
            final float tanX = (float)y / x;
            final float tanY = (float)x / y;
            if ((Math.abs(tanX) < TAN_DIRECTION)) {
                func_ret= (x > 0 ? Direction.RIGHT : Direction.LEFT);
            } else if ((Math.abs(tanY) < TAN_DIRECTION)) {
                func_ret= (y > 0 ? Direction.DOWN : Direction.UP);
            } else {
                func_ret= Direction.CENTER;
            }
        }
        
        return func_ret; 
      }

    /**
     * Without a listener nothing happens, not even vibration or sound. Vibration comes only with
     * the press, while the click sound plays on both press and release.
     */
    private void sendEvent(final Direction move, final boolean onDown, final boolean vibration) {
        if (listener != null) {
            listener.onDpadMoved(move, onDown);
            if (vibration) {
                if (onDown) {
                	vibrator.vibrate(getResources().getInteger(R.integer.dpad_vibrate_time));
                }
                playSound();
            }
        }
    }

    /**
     * Gives the same feedback as a press (callback, vibration and click sound), but only when a
     * listener is set.
     */
    private void onCenterAction() {
        if (listener != null) {
            listener.onDpadClicked();
        	vibrator.vibrate(getResources().getInteger(R.integer.dpad_vibrate_time));
            playSound();
        }
    }


    private void playSound() {
        playSoundEffect(SoundEffectConstants.CLICK);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.translate(offsetX, offsetY);
        super.onDraw(canvas);
    }
}
