/*
 * Drives VideoCietyActivity and VideoCietyDetailActivity against the same servers and connected
 * CoreService, reusing connectToBox and the await and grid helpers from ArdMediathekActivityTest.
 * One test covers the category tabs, switching to the genre grouping with a persisted choice, the
 * detail screen's text fields and images, casting to the box, and how an item looks once its
 * duration is removed.
 */
package com.welvavik.humaxcast.model.videociety;

import static com.welvavik.humaxcast.model.h1de.ArdMediathekActivityTest.await;
import static com.welvavik.humaxcast.model.h1de.ArdMediathekActivityTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.welvavik.humaxcast.HumaxCast;
import com.welvavik.humaxcast.model.h1de.ArdMediathekActivityTest;
import com.welvavik.metadata.Content;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.stubs.box.BoxCastApi;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Videociety screen against the catalogue and box stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoCietyActivityTest {

    @Before
    public void setUp() throws Exception {
        // connectToBox is an instance method, so a throwaway test instance is created to start the
        // servers and bind the connected CoreService for this test.
        new ArdMediathekActivityTest().connectToBox();
    }

    /**
     * Reads the text of the TextView with the given id in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesAndGenresListItemsAndTheDetailCastsTheItem() throws Exception {
        final VideoCietyActivity activity = Robolectric.buildActivity(VideoCietyActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals("UltraViolet", pager.getAdapter().getPageTitle(2));
        final StaggeredGridView ultraViolet = grid(activity, 2);
        // Also waits for a laid-out child, because getChildAt(0) on the next line needs a row view
        // and not just adapter items.
        await(() -> ultraViolet.getAdapter().getCount() == 3 && ultraViolet.getChildCount() > 0);
        assertEquals(View.VISIBLE, ultraViolet.getChildAt(0).findViewById(R.id.icon_ultraviolet).getVisibility());

        // the genre group; the choice survives a restart
        ((Spinner) activity.findViewById(R.id.spinner_1)).setSelection(1);
        await(() -> pager.getAdapter().getCount() == 4);
        VideoCietyActivity again = Robolectric.buildActivity(VideoCietyActivity.class).setup().get();
        final ViewPager pagerAgain = (ViewPager) again.findViewById(R.id.pager);
        // Unlike the ARD screen, the restarted activity's tabs are awaited, because they arrive
        // after setup.
        await(() -> pagerAgain.getAdapter() != null && pagerAgain.getAdapter().getCount() == 4);
        assertEquals("Komödie", pagerAgain.getAdapter().getPageTitle(1));
        final StaggeredGridView comedies = grid(again, 1);
        await(() -> comedies.getAdapter().getCount() == 3);
        // Each of the three comedy items has "Komödie" among its genres.
        for (int i = 0; i < 3; i++) {
            Content item = (Content) comedies.getAdapter().getItem(i);
            assertTrue(Arrays.asList(item.getGenres()).contains("Komödie"));
        }

        // an item opens the detail screen, whose cast item plays the item on the box
        Content item = (Content) comedies.getAdapter().getItem(0);
        comedies.performItemClick(comedies.getChildAt(0), 0, 0);
        // The click was made on the restarted activity's grid, so the started intent is taken from
        // that activity.
        Intent intent = shadowOf(again).getNextStartedActivity();
        final VideoCietyDetailActivity detail =
                Robolectric.buildActivity(VideoCietyDetailActivity.class, intent).setup().get();
        assertEquals("Zwei auf Reisen", text(detail, R.id.title));
        // Year, duration, age rating and countries are joined with " | ".
        assertEquals("2014 | 95 min | FSK 6 | Deutschland, Österreich", text(detail, R.id.addition_info));
        assertEquals("Komödie", text(detail, R.id.genre));
        assertEquals("Paul Winter", text(detail, R.id.director));
        assertEquals("Lena Vogt, Tim Hahn", text(detail, R.id.actor));
        assertEquals(item.getDescription(), text(detail, R.id.description));
        final ImageView poster = (ImageView) detail.findViewById(R.id.item_image);
        // Waits until the poster's scale type has switched to CENTER_CROP.
        await(() -> poster.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // the header shows the thumbnail (not the placeholder), through the blur transformation
        final ImageView header = (ImageView) detail.findViewById(R.id.header_image);
        // Waits until the header holds a BitmapDrawable and not just any drawable, then checks the
        // width of its bitmap.
        await(() -> header.getDrawable() instanceof BitmapDrawable);
        assertEquals(160, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());

        // The cast menu item is clicked only after getHumaxCast returns a value.
        await(() -> detail.getHumaxCast() != null);
        shadowOf(detail).clickMenuItem(R.id.action_cast);
        final String played = "box cast: play " + item.getUri() + " in " + HumaxCast.ContentProvider.VIDEOCIETY.packageName;
        await(() -> BoxCastApi.sPrinted.contains(played));

        // an item without a duration shows its year alone, in its row and on its detail screen
        item.toJSON().remove("duration");
        // Passing no convert view makes the adapter build a fresh row from the changed item.
        View row = comedies.getAdapter().getView(0, null, comedies);
        assertEquals("2014", ((TextView) row.findViewById(R.id.description)).getText().toString());
        VideoCietyDetailActivity noDuration = Robolectric.buildActivity(VideoCietyDetailActivity.class,
                new Intent(intent).putExtra("content", item.toJSON().toString())).setup().get();
        // Only the duration part is dropped; the rating and countries keep their " | " separators.
        assertEquals("2014 | FSK 6 | Deutschland, Österreich", text(noDuration, R.id.addition_info));
    }
}
