/*
 * Drives ArdMediathekActivity, its detail screen and ArdContentsFragment under Robolectric against
 * BoxServer and CatalogueServer, which connectToBox starts before each test together with a
 * CoreService bound in-process and connected to the box over loopback. The static helpers are also
 * used by other tests: await polls a condition while running the main looper, page and grid return
 * the view of one ViewPager page, and scroll feeds synthetic drags. The first test covers genre
 * paging, an empty genre, the day grouping and its persisted choice, the detail screen and
 * casting; the second checks that a failed request stops paging.
 */
package com.welvavik.humaxcast.model.h1de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.welvavik.humaxcast.ContentsFragment;
import com.welvavik.humaxcast.HumaxCast;
import com.welvavik.metadata.Content;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.CoreService;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.stubs.box.BoxCastApi;
import com.welvavik.stubs.box.BoxRemoteControl;
import com.welvavik.stubs.box.BoxServer;
import com.welvavik.stubs.catalogue.CatalogueServer;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ARD Mediathek screen against the catalogue and box stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ArdMediathekActivityTest {

    /** Starts the stand-ins and connects the app's CoreService to the box. */
    @Before
    public void connectToBox() throws Exception {
        BoxServer.start();
        CatalogueServer.start();
        Application app = RuntimeEnvironment.getApplication();
        CoreService core = Robolectric.setupService(CoreService.class);
        core.getKeyStoreManager().initializeKeyStore("phone");
        // Routes bindService for CoreService to this service's binder, so activities built later
        // bind to the connected instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoreService.class), core.onBind(null));
        // The connection completes asynchronously, so the method waits until getSender returns a
        // sender before any test runs.
        core.connect(new RemoteDevice("Test Box", InetAddress.getLoopbackAddress(), BoxRemoteControl.PORT));
        await(() -> core.getSender() != null);
    }

    /**
     * Checks the condition up to 200 times, each time advancing the main looper by 50 ms and
     * sleeping 20 ms; the final assertTrue evaluates it once more, so a condition that never held
     * fails the test instead of passing silently.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Selects the page and idles the looper so the pager creates that page's fragment, then
     * returns the view of the fragment the adapter hands back for that position.
     */
    public static View page(Activity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return fragment.getView();
    }

    public static StaggeredGridView grid(Activity activity, int page) {
        return (StaggeredGridView) page(activity, page).findViewById(R.id.content_list);
    }

    /** Drags the grid up by a few screens. */
    static void scroll(View view) {
        // Each of the four passes presses at y 300, moves in 20 px steps from 280 to 20 (14 moves,
        // 10 ms apart) and lifts at y 0, then idles the looper so the grid can react and request
        // more items.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
            for (int y = 280; y > 0; y -= 20) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_UP, 100, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void genresAndDaysPageItemsAndTheDetailCastsTheItem() throws Exception {
        final ArdMediathekActivity activity = Robolectric.buildActivity(ArdMediathekActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Four tabs means the genre list has been loaded into the adapter.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals("Dokumentation", pager.getAdapter().getPageTitle(0));

        // 20 a page, the next page on scroll
        final StaggeredGridView docs = grid(activity, 0);
        await(() -> docs.getAdapter().getCount() == 20);
        scroll(docs);
        // Twenty items on the first request and 24 after the scroll means the scroll triggered
        // exactly one further request, which added four.
        await(() -> docs.getAdapter().getCount() == 24);

        // a genre without items shows "no content"
        final TextView noContent = (TextView) page(activity, 3).findViewById(R.id.no_content);
        // Waits for full alpha as well as visibility, so the empty view is fully shown and not
        // merely attached.
        await(() -> noContent.isShown() && noContent.getAlpha() == 1f);

        // the day group: seven days, today's tab holds today's items; the choice survives a restart
        ((Spinner) activity.findViewById(R.id.spinner_1)).setSelection(1);
        await(() -> pager.getAdapter().getCount() == 7);
        // The fresh activity reports seven tabs straight after setup, without awaiting, so the
        // grouping choice is stored and read back at start.
        ArdMediathekActivity again = Robolectric.buildActivity(ArdMediathekActivity.class).setup().get();
        assertEquals(7, ((ViewPager) again.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(pager.getAdapter().getPageTitle(0).toString().endsWith(activity.getString(R.string.today)));
        final StaggeredGridView today = grid(again, 0);
        await(() -> today.getAdapter().getCount() > 0);
        // Comparing strings formatted as dd.MM.yyyy compares calendar days only and ignores time
        // of day.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        Adapter items = today.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            assertEquals(day.format(new Date()), day.format(((Content) items.getItem(i)).getReleaseDate()));
        }

        // an item opens the detail screen, whose cast item plays the item on the box
        Content item = (Content) docs.getAdapter().getItem(0);
        // Clicks the first grid of the first activity; the intent it starts carries the item and
        // is used to build the detail screen.
        docs.performItemClick(docs.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final ArdMediathekDetailActivity detail =
                Robolectric.buildActivity(ArdMediathekDetailActivity.class, intent).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.content_holder).findViewById(com.welvavik.rcu.R.id.title);
        assertEquals(item.getTitle(), title.getText().toString());
        // The date line joins the formatted release date and the item's duration with " | ".
        assertEquals(day.format(item.getReleaseDate()) + " | 45:00 min.",
                ((TextView) detail.findViewById(R.id.date)).getText().toString());
        assertEquals(item.getDescription(), ((TextView) detail.findViewById(R.id.description)).getText().toString());

        // The cast menu item is clicked only after getHumaxCast returns a value.
        await(() -> detail.getHumaxCast() != null);
        shadowOf(detail).clickMenuItem(R.id.action_cast);
        // BoxCastApi.sPrinted collects the lines the box prints; this one names the item's URI and
        // the ARD Mediathek package.
        final String played = "box cast: play " + item.getUri() + " in " + HumaxCast.ContentProvider.ARD_MEDIATHEK.packageName;
        await(() -> BoxCastApi.sPrinted.contains(played));

        // an item without a duration shows its date alone
        item.toJSON().remove("duration");
        ArdMediathekDetailActivity noDuration = Robolectric.buildActivity(ArdMediathekDetailActivity.class,
                new Intent(intent).putExtra("content", item.toJSON().toString())).setup().get();
        assertEquals(day.format(item.getReleaseDate()),
                ((TextView) noDuration.findViewById(R.id.date)).getText().toString());
    }

    /** Records the content states its fragment reports. */
    public static class Host extends FragmentActivity implements ContentsFragment.OnContentListener {
        /**
         * States in the order the fragment reports them.
         */
        final List<Integer> mStates = new ArrayList<>();

        @Override
        public void onContentClick(Content content) {
        }

        @Override
        public void onContentStateChanged(int state) {
            mStates.add(state);
        }
    }

    @Test
    public void aFailingRequestEndsPagingAndShowsNoContent() throws Exception {
        // A bare FragmentActivity that implements the listener, so the fragment's reports end up
        // in mStates.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // the stand-in answers 404 for an unknown genre
        ArdContentsFragment fragment = ArdContentsFragment.newInstance("gone");
        // commitNow attaches the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final View noContent = fragment.getView().findViewById(R.id.no_content);
        // Full alpha on the empty view means the request for "gone" failed and the failure was
        // shown.
        await(() -> noContent.getAlpha() == 1f);

        // no further page is asked for (which would report the loading state)
        fragment.onMoreContent(0);
        fragment.onMoreContent(1);
        assertEquals(new ArrayList<Integer>(), host.mStates);
    }
}
