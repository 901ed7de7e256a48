/*
 * Tests custom views, built in code or inflated from app layouts under a themed context, by
 * inspecting what they draw, how they measure, their padding and the callbacks they send to
 * listeners. mContext wraps the application in the theme from its application info, so theme
 * attributes resolve for views created here. Most tests record results into a list and compare it
 * with a single expected list, so the order of events matters as much as their content.
 */
package com.welvavik.humaxcast.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.util.KeyUtil;
import com.welvavik.van.view.DiagonalView;
import com.welvavik.van.view.FixedAspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Uses the theme declared in the application info, so views built directly from this context
     * resolve theme attributes like inflated ones.
     */
    private final ContextThemeWrapper mContext =
            new ContextThemeWrapper(mApp, mApp.getApplicationInfo().theme);

    /**
     * Returns the resolved ARGB value of a colour resource, for comparison with the colours
     * painted.
     */
    private int color(int id) {
        return mApp.getResources().getColor(id);
    }

    @Test
    public void diagonalViewPaintsEachTriangleInTheColourForItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.upsideColor, "@color/remote_button_text")
                .addAttribute(R.attr.diagonalColor, "#ff00ff00")
                .build();
        // upsideColor comes from a colour resource and diagonalColor from a literal opaque green.
        DiagonalView view = new DiagonalView(mContext, attrs);
        // Lays the view out at 100 by 100 so the triangle paths have a size when drawn.
        view.layout(0, 0, 100, 100);
        final List<Integer> painted = new ArrayList<Integer>();
        // A Canvas that draws nothing and records the paint colour of each drawPath call in order.
        Canvas canvas = new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                painted.add(paint.getColor());
            }
        };

        // not reversed: the shared colour goes to the downside, drawn after the upside
        view.draw(canvas);
        view.setPressed(true);
        view.draw(canvas);
        assertEquals(Arrays.asList(color(R.color.van_primary_dark), 0xff00ff00, 0xffffffff, 0xff00ff00),
                painted);
    }

    @Test
    public void fixedAspectRatioFrameLayoutMeasuresToItsRatio() {
        // aspectRatio 2 means the width is twice the height.
        FixedAspectRatioFrameLayout frame = new FixedAspectRatioFrameLayout(mContext,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "2").build());
        // With at most 400 by 400, the width takes 400 and the height 400 / 2 = 200, which fits.
        frame.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(400, frame.getMeasuredWidth());
        assertEquals(200, frame.getMeasuredHeight());
        // a height too small for the width narrows the width instead
        frame.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, frame.getMeasuredWidth());
        assertEquals(100, frame.getMeasuredHeight());
        // a parent that gives no width has the width follow the height
        frame.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, frame.getMeasuredWidth());
        assertEquals(100, frame.getMeasuredHeight());
    }

    @Test
    public void groupedFlowViewShowsCellsTitleAndMoreAndReportsClicks() {
        GroupedFlowView group = new GroupedFlowView(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.groupTitle, "News")
                .addAttribute(R.attr.groupMore, "More")
                .build());
        // The view finds its title, more link and cell container by these ids.
        TextView title = new TextView(mContext);
        title.setId(com.welvavik.rcu.R.id.title);
        TextView more = new TextView(mContext);
        more.setId(R.id.more);
        LinearLayout container = new LinearLayout(mContext);
        container.setId(R.id.container);
        group.addView(title);
        group.addView(more);
        group.addView(container);
        final List<String> clicks = new ArrayList<String>();
        group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicks.add("item " + position + " " + ((TextView) view).getText());
            }
        });
        group.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("more");
            }
        });

        // The two numbers are the cell width 100 and the spacing 8, as the asserted margins show.
        group.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}), 100, 8);

        assertEquals("News", title.getText().toString());
        assertEquals("More", more.getText().toString());
        assertEquals(3, container.getChildCount());
        // edge cells get double spacing on their outer side
        ViewGroup.MarginLayoutParams first =
                (ViewGroup.MarginLayoutParams) container.getChildAt(0).getLayoutParams();
        ViewGroup.MarginLayoutParams last =
                (ViewGroup.MarginLayoutParams) container.getChildAt(2).getLayoutParams();
        // Width 100; the first cell's left margin and the last cell's right margin are 2 * 8 = 16,
        // while an inner side such as the last cell's left margin gets 8.
        assertEquals(Arrays.asList(100, 16, 8, 16),
                Arrays.asList(first.width, first.leftMargin, last.leftMargin, last.rightMargin));
        // Clicking the second cell reports position 1 with that cell's TextView from
        // simple_list_item_1, whose text is "b".
        container.getChildAt(1).performClick();
        more.performClick();
        assertEquals(Arrays.asList("item 1 b", "more"), clicks);
    }

    @Test
    public void clickableImageViewShrinksItsContentWhilePressed() {
        // Inflated from the device finder layout, so the scan button carries that layout's scale
        // factor.
        View finder = LayoutInflater.from(mContext).inflate(R.layout.activity_device_finder, null);
        ClickableImageView scan = (ClickableImageView) finder.findViewById(R.id.btn_scan);
        scan.layout(0, 0, 100, 100);
        scan.setPressed(true);
        // the layout's scale factor 0.6 leaves 60 of 100 pixels
        assertEquals(Arrays.asList(20, 20), Arrays.asList(scan.getPaddingLeft(), scan.getPaddingTop()));
        scan.setPressed(false);
        // Releasing restores zero padding.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(scan.getPaddingLeft(), scan.getPaddingTop()));
    }

    @Test
    public void circleDpadReportsTheSectorUnderATouchWithPressAndRelease() {
        View dpadFragment = LayoutInflater.from(mContext).inflate(R.layout.fragment_dpad, null);
        CircleDpad dpad = (CircleDpad) dpadFragment.findViewById(R.id.dpad);
        // A 200 by 200 layout puts the centre at (100, 100), so the outer radius is 90 px and the
        // centre radius 30 px.
        dpad.layout(0, 0, 200, 200);
        final List<String> events = new ArrayList<String>();
        dpad.setOnCircleDpadListener(new CircleDpad.OnCircleDpadListener() {
            @Override
            public void onDpadClicked(KeyUtil.FiveWay position, boolean pressed) {
                events.add(position + (pressed ? " down" : " up"));
            }
        });
        // fragment_dpad: outer radius 90% and centre radius 30% of 100; past the outer radius only
        // the release is reported, and the bottom-right corner is swallowed; the lower-left
        // diagonal (-45 degrees) counts as LEFT, as +45 does
        int[][] touches = {{100, 15}, {100, 180}, {20, 100}, {180, 100}, {120, 115}, {100, 5},
                {190, 190}, {60, 140}};
        // Each touch is a down then an up at the same point; their distances from (100, 100) are
        // 85, 80, 80, 80, 25, 95, about 127 and about 57, so the first four fall in the ring,
        // (120, 115) in the centre, (100, 5) past the outer radius, (190, 190) in the swallowed
        // corner and (60, 140) on the lower-left diagonal.
        for (int[] t : touches) {
            dpad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, t[0], t[1], 0));
            dpad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, t[0], t[1], 0));
        }
        // a parent that takes over the gesture cancels it, which releases the key too
        dpad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 15, 0));
        dpad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 100, 15, 0));
        // The touch past the outer radius contributes only "NONE up", the corner touch nothing,
        // and the cancelled gesture ends with "UP up".
        assertEquals(Arrays.asList("UP down", "UP up", "DOWN down", "DOWN up", "LEFT down",
                "LEFT up", "RIGHT down", "RIGHT up", "CENTER down", "CENTER up", "NONE up", "LEFT down", "LEFT up",
                "UP down", "UP up"), events);
    }

    @Test
    public void bothDpadsMeasureSquareToTheirSmallerSide() {
        // One dpad from each of the two pad layouts, measured the same way.
        View[] pads = {
                LayoutInflater.from(mContext).inflate(R.layout.fragment_dpad, null).findViewById(R.id.dpad),
                LayoutInflater.from(mContext).inflate(R.layout.fragment_touchpad, null).findViewById(R.id.gesture_dpad)};
        for (View pad : pads) {
            // Exactly 100 wide and at most 300 tall gives a square of the smaller side, 100 by
            // 100.
            pad.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
            assertEquals(Arrays.asList(100, 100), Arrays.asList(pad.getMeasuredWidth(), pad.getMeasuredHeight()));
        }
    }
}
