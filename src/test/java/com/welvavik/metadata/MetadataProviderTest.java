/*
 * Exercises MetadataProvider and ShahidProvider against CatalogueServer, started once for the
 * class. The query helper passes a Result callback and runs the main looper until the callback is
 * called, so each query reads like a synchronous call. The first test registers ShahidProvider on
 * the default MetadataProvider and checks featured, keyword, detail, series, paged and channel
 * queries, including a repeated query answered from a cache file; the second checks how results
 * from several providers are merged, using providers built by answering; the third queries a
 * detail for an unknown id.
 */
package com.welvavik.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvavik.metadata.provider.ContentProvider;
import com.welvavik.metadata.provider.ContentProvider.Category;
import com.welvavik.metadata.provider.ContentProvider.ContentListParam;
import com.welvavik.metadata.provider.ContentProvider.FeaturedParam;
import com.welvavik.metadata.provider.ContentProvider.Param;
import com.welvavik.metadata.provider.shahid.ShahidChannel;
import com.welvavik.metadata.provider.shahid.ShahidEpisode;
import com.welvavik.metadata.provider.shahid.ShahidProgram;
import com.welvavik.metadata.provider.shahid.ShahidProvider;
import com.welvavik.metadata.provider.shahid.ShahidSeason;
import com.welvavik.stubs.catalogue.CatalogueServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetadataProviderTest {

    @BeforeClass
    public static void startCatalogue() throws Exception {
        CatalogueServer.start();
    }

    @Test
    public void shahidQueriesThroughMetadataProvider() throws Exception {
        // The default instance is shared, and ShahidProvider is registered on it under "shahid".
        MetadataProvider mp = MetadataProvider.getDefault();
        mp.addProvider("shahid", new ShahidProvider(RuntimeEnvironment.getApplication()));

        List<Content> featured = query(mp, new FeaturedParam()).list;
        assertEquals(Arrays.asList("The Old Quarter", "Star Stage"), titles(featured));
        assertTrue(((ShahidProgram) featured.get(0)).isSeries());

        // the same query again is answered from the cache file, changed here
        File cached = null;
        // The cache file may appear only after the callback, so the cache directory is checked up
        // to 200 times, 10 ms apart, for a file whose text contains "slider".
        for (int i = 0; i < 200 && cached == null; i++) {
            Thread.sleep(10);
            for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles())
                if (read(f).contains("slider")) cached = f;
        }
        // Renaming "Star Stage" to "Cached" in the file lets the second query prove that it was
        // answered from the cache and not from the server.
        Files.write(cached.toPath(), read(cached).replace("Star Stage", "Cached").getBytes(StandardCharsets.UTF_8));
        assertEquals("Cached", query(mp, new FeaturedParam()).list.get(1).getTitle());

        assertEquals(Arrays.asList("Desert Kitchen", "Kitchen Duel"),
                titles(query(mp, new Param().keyword("kitchen")).list));

        // Id "101" with the TvShow category asks for one show's details, including its related
        // contents.
        ShahidProgram show = (ShahidProgram) query(mp, new Param().id("101").category(Category.TvShow)).list.get(0);
        assertEquals("Recipes from the oases.", show.getDescription());
        assertEquals(Arrays.asList("Kitchen Duel"), titles(show.getRelatedContents()));

        ShahidProgram series = (ShahidProgram) query(mp, new Param().id("201").category(Category.Series)).list.get(0);
        ShahidSeason season = series.getSeason();
        // The cover art path is resolved against the catalogue server's address.
        assertEquals("http://127.0.0.1:9580/shahid/img/2011-cover.jpg", series.getCoverartPath());
        assertEquals("Drama Plus", season.getChannels().get(0).getTitle());
        List<Content> episodes = season.getEpisodes();
        assertEquals(2, episodes.size());
        assertEquals(2, ((ShahidEpisode) episodes.get(1)).getNumber());
        assertEquals(2640, episodes.get(1).getDuration());

        // Page 1 with two items per page, sorted by popularity in descending order.
        Param showPage = new ContentListParam(Category.TvShow)
                .sortBy(ContentProvider.Sort.Popular, ContentProvider.Order.Descending).page(1, 2);
        assertEquals(Arrays.asList("Desert Kitchen", "Star Stage"), titles(query(mp, showPage).list));
        assertEquals(Arrays.asList("Falcon Road", "Harbour Lights", "The Old Quarter"),
                titles(query(mp, new ContentListParam(Category.Series)).list));
        List<Content> channels = query(mp, new ContentListParam(Category.Channel)).list;
        assertEquals(Arrays.asList("One", "Drama Plus", "Kids Corner"), titles(channels));
        assertTrue(channels.get(2) instanceof ShahidChannel);

        // The Movie category yields an error instead of a list.
        assertNotNull(query(mp, new ContentListParam(Category.Movie)).error);
    }

    @Test
    public void mergeWaitsForEveryProvider() throws Exception {
        // An anonymous MutableContent subclass serves as a bare item.
        Content item = new MutableContent() { };
        MetadataProvider mp = new MetadataProvider();
        mp.addProvider("a", answering(Collections.singletonList(item)));
        mp.addProvider("b", answering(null));
        // Provider "a" answers with one item and "b" fails, yet the callback runs once, with a's
        // list.
        Result r = query(mp, new FeaturedParam());
        assertEquals(1, r.calls);
        assertEquals(Collections.singletonList(item), r.list);

        // When "a" answers with no items, b's failure is what reaches the callback, still exactly
        // once.
        mp.addProvider("a", answering(Collections.<Content>emptyList()));
        r = query(mp, new FeaturedParam());
        assertEquals(1, r.calls);
        assertTrue(r.error.getMessage().contains("down"));
    }

    @Test
    public void detailWithoutShowFails() throws Exception {
        // Queried directly, without a MetadataProvider; the unknown id fails with
        // NoSuchFieldException.
        Result r = query(new ShahidProvider(), new Param().id("999").category(Category.TvShow));
        assertTrue(r.error instanceof NoSuchFieldException);
    }

    /** Answers at once: with the list, or with a failure when it is null. */
    private static ContentProvider answering(final List<Content> list) {
        // Calls the callback synchronously inside onQuery, before query returns.
        return new ContentProvider() {
            @Override
            protected void onQuery(Param query, Callback callback) {
                if (list == null) callback.onFailure(new Exception("down"));
                else callback.onSuccess(list);
            }
        };
    }

    /**
     * Keeps the last list or error and counts every call, so the tests can assert that a query
     * answers exactly once.
     */
    private static class Result implements ContentProvider.Callback {
        List<Content> list;
        Throwable error;
        int calls;

        public void onSuccess(List<Content> l) { list = l; calls++; }
        public void onFailure(Throwable e) { error = e; calls++; }
    }

    private static Result query(ContentProvider cp, Param param) throws InterruptedException {
        Result r = new Result();
        cp.query(param, r);
        // Up to 500 rounds of idling the looper and sleeping 10 ms, ending at the first callback;
        // the final idle runs anything posted after it, so a second callback would also be
        // counted.
        for (int i = 0; i < 500 && r.calls == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private static List<String> titles(List<Content> list) {
        List<String> titles = new ArrayList<>();
        // Titles in list order, so the assertions also check ordering.
        for (Content c : list) titles.add(c.getTitle());
        return titles;
    }

    /**
     * Reads a whole file as UTF-8 text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
