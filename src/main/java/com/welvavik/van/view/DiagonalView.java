/*
 * Draws the view's padded content box as two filled triangles split along one diagonal, each with
 * its own color that follows the view's drawable state. Every constructor calls init, which reads
 * the reverse flag and the side colors from attributes. onDraw places both Segment triangles from
 * the current measured size and padding, then fills them.
 */
package com.welvavik.van.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.welvavik.mobile.playmote.phone.R;

public class DiagonalView extends View {

    /**
     * One filled triangle. It is an inner class so drawSegment can read the enclosing view's
     * drawable state, and its path and paint are reused on each draw.
     */
    private class Segment {

        ColorStateList color;
        Path path = new Path();
        Paint paint = new Paint();
        
        private Point[] vertex = new Point[3];

        Segment() {
            for(int i = 0; i < vertex.length; i++)
                vertex[i] = new Point();
        }

        //        v0
        //        /'\
        //       / | \
        //    v1'__|__'v2

        public void setVertices(int x0, int y0, int x1, int y1, int x2, int y2) {
            vertex[0].x = x0;
            vertex[0].y = y0;
            vertex[1].x = x1;
            vertex[1].y = y1;
            vertex[2].x = x2;
            vertex[2].y = y2;
        }

        public void drawSegment(Canvas canvas) {

            // Resolves the color against the view's current state on every draw; a state list with
            // no matching entry yields 0, which is fully transparent.
            paint.setColor(color.getColorForState(getDrawableState(), 0));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            path.reset();
            
            path.moveTo(vertex[0].x, vertex[0].y);

            // With three vertices, next runs 1, 2, 0, so the path goes from v0 to v1, then v2, and
            // back to v0.
            for (int i = 0; i < vertex.length; i++) {
                int next = ((i+1) % vertex.length);
                path.lineTo(vertex[next].x, vertex[next].y);
            }

            path.close();
            
            canvas.drawPath(path, paint);
        }
    }

    private Segment mUpside;
    private Segment mDownside;
    private boolean mReverse = false;

    public DiagonalView(Context context) {
        super(context);
        init(null, 0);
    }

    public DiagonalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DiagonalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * A state change can select a different color from either state list, so the view is redrawn.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public void setUpsideColor(ColorStateList color) {
        mUpside.color = color;
        invalidate();
    }

    public void setReverse(boolean enable) {
        mReverse = enable;
        invalidate();
    }

    private void init(AttributeSet attrs, int defStyle) {

        mUpside = new Segment();
        mDownside = new Segment();

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DiagonalView, defStyle, 0);

        mReverse = a.getBoolean(R.styleable.DiagonalView_reverse, false);

        // Explicit side colors win; otherwise the shared color goes to the side that
        // the reverse flag selects.
        mUpside.color = a.getColorStateList(R.styleable.DiagonalView_upsideColor);
        if(mUpside.color == null) {
            if(mReverse)
                mUpside.color = a.getColorStateList(R.styleable.DiagonalView_diagonalColor);
            if(mUpside.color == null)
                mUpside.color = ColorStateList.valueOf(Color.TRANSPARENT);
        }
        
        mDownside.color = a.getColorStateList(R.styleable.DiagonalView_downsideColor);
        if(mDownside.color == null) {
            if(!mReverse)
                mDownside.color = a.getColorStateList(R.styleable.DiagonalView_diagonalColor);
            if(mDownside.color == null)
                mDownside.color = ColorStateList.valueOf(Color.TRANSPARENT);
        }

        // All attributes are read before the TypedArray goes back to its pool; the array must not
        // be used after recycle.
        a.recycle();
        // Clears the skip-drawing flag so onDraw runs for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int right = getMeasuredWidth() - paddingRight;
        int bottom = getMeasuredHeight() - paddingBottom;

        // The default splits along the bottom-left to top-right diagonal, with upside as the
        // upper-left half; reverse splits along top-left to bottom-right, with upside as the
        // upper-right half. Example: measured 100x50 with padding 10 gives right 90 and bottom 40,
        // so the default upside is (10,10), (10,40), (90,10).
        if(!mReverse) {
            mUpside.setVertices(
                paddingLeft, paddingTop,
                paddingLeft, bottom,
                right, paddingTop);
            mDownside.setVertices(
                paddingLeft, bottom,
                right, bottom,
                right, paddingTop);
        }
        else {
            mUpside.setVertices(
                paddingLeft, paddingTop,
                right, paddingTop,
                right, bottom);
            mDownside.setVertices(
                paddingLeft,  paddingTop,
                paddingLeft, bottom,
                right, bottom);
        }
        // The two triangles are filled in this order, so the downside is drawn last along the
        // shared diagonal.
        mUpside.drawSegment(canvas);
        mDownside.drawSegment(canvas);
    }
}
