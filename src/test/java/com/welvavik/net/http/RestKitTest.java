/*
 * Tests RestKit against an in-process HTTP server on a loopback port. The server answers /arr with
 * a JSON array, /obj with a JSON object and any other path with malformed JSON, and it counts
 * every request. Callbacks arrive on the main looper, so awaitResults idles that looper until the
 * expected number of results has landed in mResults. The tests cover a file cache that answers a
 * repeated GET without a second request, JsonResponse parsing with its failure on bad JSON, and
 * Param's syntax checks with defaults.
 */
package com.welvavik.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welvavik.json.JsonPointer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RestKitTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private HttpServer mServer;
    /**
     * Counts the requests that reached the server; the cache test expects this to stay at 1.
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    private final List<Object> mResults = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/arr") ? "[1,2]" : path.equals("/obj") ? "{\"a\":{\"b\":3}}" : "{oops")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 200 && mResults.size() < count; i++) {
            // Each round runs the callbacks posted to the main looper and then sleeps 20 ms for
            // the network thread. The 200 rounds allow about four seconds before the count
            // assertion fails.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, mResults.size());
    }

    private RestKit.Response text() {
        return new RestKit.Response() {
            public void onResponse(String result) { mResults.add(result); }
            public void onFailure(int statusCode, Throwable error) { mResults.add(statusCode); }
        };
    }

    @Test
    public void getIsServedFromFileCacheWithinExpiry() throws Exception {
        File dir = mTmp.newFolder();
        RestKit kit = new RestKit(dir, 60);
        kit.httpGet(url("/obj"), text());
        awaitResults(1);
        assertEquals("{\"a\":{\"b\":3}}", mResults.get(0));
        // Waits up to about two seconds for the cache file to appear in dir, so that the second
        // GET can find it.
        for (int i = 0; i < 100 && dir.list().length == 0; i++) Thread.sleep(20);

        kit.httpGet(url("/obj"), text());
        awaitResults(2);
        // The trim tolerates whitespace around the cached body. A request count still at 1 shows
        // that the cache, not the server, answered.
        assertEquals("{\"a\":{\"b\":3}}", ((String) mResults.get(1)).trim());
        assertEquals(1, mRequests.get());
    }

    @Test
    public void jsonResponseParsesArrayObjectAndReportsBadJson() throws Exception {
        RestKit kit = new RestKit();
        for (String path : new String[] {"/arr", "/obj", "/bad"}) {
            kit.httpGet(url(path), new RestKit.JsonResponse() {
                public void onResponse(JsonPointer data) { mResults.add(data); }
                public void onFailure(int statusCode, Throwable error) {
                    assertTrue(error instanceof JSONException);
                    mResults.add(statusCode);
                }
            });
            awaitResults(mResults.size() + 1);
        }
        // The test expects pointer /- on [1,2] to give 2, and /a/b on the object to give 3.
        assertEquals(2, ((JsonPointer) mResults.get(0)).get("/-").asInteger(0));
        assertEquals(3, ((JsonPointer) mResults.get(1)).get("/a/b").asInteger(0));
        // Bad JSON reaches onFailure as a JSONException, and the status it reports, which is
        // recorded here, is -1.
        assertEquals(-1, mResults.get(2));
    }

    @Test
    public void paramCompileChecksSyntaxAndFillsDefaults() {
        RestKit.Param param = new RestKit.Param()
                .addSyntax("pageSize", 20, 1, 50)
                .addSyntax("sort", "date", "date", "name")
                .add("sort", "NAME");
        // addSyntax gives a default followed by the allowed range or values. With compile(true),
        // the unset pageSize takes its default of 20, and NAME is accepted against name, so the
        // value check ignores case.
        assertEquals("sort=NAME&pageSize=20", param.compile(true));
        // 99 lies outside 1..50, so compile returns null. The next line shows that a sort value
        // outside the allowed list also gives null, even with a valid pageSize of 5.
        assertNull(param.add("pageSize", 99).compile());
        assertNull(param.add("pageSize", 5).add("sort", "size").compile());
    }
}
