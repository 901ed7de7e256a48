package com.welvavik.humaxcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.welvavik.rcu.anymote.RemoteDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

/** getAllAppList's two body shapes and its "Bad Response" path. */
@RunWith(RobolectricTestRunner.class)
public class HumaxCastAppListTest {

    /**
     * Volatile because the fake connections read it on whichever thread sends the request.
     */
    private static volatile String sBody;

    @After
    public void tearDown() {
        // Passing null restores HttpRequest's default factory, so the fake does not reach other
        // test classes.
        HttpRequest.setConnectionFactory(null);
    }

    /** Every request of HttpRequest answers 200 with sBody. */
    private HumaxCast.Api api() throws Exception {
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) {
                return new HttpURLConnection(url) {
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    @Override public int getResponseCode() { return 200; }
                    @Override public InputStream getInputStream() {
                        // Each call builds a new stream from sBody as it is at that moment, using
                        // the platform charset.
                        return new ByteArrayInputStream(sBody.getBytes());
                    }
                };
            }
            @Override
            public HttpURLConnection create(URL url, Proxy proxy) {
                // The proxy is ignored, so both overloads give the same fake.
                return create(url);
            }
        });
        // The body served to any request made while create runs.
        sBody = "{\"all\": [{\"package_name\": \"p\", \"name\": \"P\"}]}";
        // A one-element array lets the anonymous callback store its result.
        final HumaxCast[] cast = new HumaxCast[1];
        HumaxCast.create(new RemoteDevice("box", InetAddress.getByName("127.0.0.1"), 9551),
                new HumaxCast.Response<HumaxCast>() {
                    @Override public void onSuccess(HumaxCast c) { cast[0] = c; }
                    @Override public void onFailure(Throwable t) { }
                });
        // Up to 100 rounds of 50 ms (about 5 s), idling the looper so the callback can be
        // delivered.
        for (int i = 0; i < 100 && cast[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(cast[0]);
        return cast[0].api();
    }

    @Test
    public void objectShape_skipsEmptyAndInvalid() throws Exception {
        HumaxCast.Api api = api();
        // Only the first "recently" entry has both package_name and name. "recommended" is empty,
        // "Humax Plus" is a number, and the "all apps" entry has no name. One RECENT list with one
        // app is therefore expected. The surrounding spaces are part of the body.
        sBody = " {\"recently\": [{\"package_name\": \"a.b\", \"name\": \"AB\"}, {\"name\": \"no package\"}],"
                + " \"recommended\": [], \"Humax Plus\": 3, \"all apps\": [{\"package_name\": \"c\"}]} ";
        List<HumaxCast.AppList> lists = api.getAllAppList();
        assertEquals(1, lists.size());
        assertEquals(HumaxCast.AppList.Category.RECENT, lists.get(0).getCategory());
        assertEquals(1, lists.get(0).size());
        assertEquals("AB", lists.get(0).get(0).getName());
        assertEquals("http://127.0.0.1:9553/app/a.b/icon.png",
                lists.get(0).get(0).getIconUri().toString());
    }

    @Test
    public void arrayShape_keepsEmptyCategoryAndLeavesOutEntriesWithoutNames() throws Exception {
        HumaxCast.Api api = api();
        // Four categories: "humax plus" with one complete entry and one without a package, an
        // unnamed one, "Recent" with an empty list, and one whose list is a string.
        sBody = "[{\"name\": \"humax plus\", \"list\": [{\"package_name\": \"x\", \"name\": \"X\"},"
                + " {\"name\": \"no package\"}]}, {\"list\": [{\"package_name\": \"y\", \"name\": \"Y\"}]},"
                + " {\"name\": \"Recent\", \"list\": []}, {\"list\": \"none\"}]";
        List<HumaxCast.AppList> lists = api.getAllAppList();
        // Expected result: HUMAX_PLUS holding only x, then an empty ALL list.
        assertEquals(2, lists.size());
        assertEquals(HumaxCast.AppList.Category.HUMAX_PLUS, lists.get(0).getCategory());
        assertEquals(1, lists.get(0).size());
        assertEquals("x", lists.get(0).get(0).getPackage());
        assertEquals(HumaxCast.AppList.Category.ALL, lists.get(1).getCategory());
        assertEquals(0, lists.get(1).size());

        // A body that is not JSON must raise IOException with the message "Bad Response".
        sBody = "<html>busy</html>";
        try {
            api.getAllAppList();
            fail();
        } catch (IOException e) {
            assertEquals("Bad Response", e.getMessage());
        }
    }
}
