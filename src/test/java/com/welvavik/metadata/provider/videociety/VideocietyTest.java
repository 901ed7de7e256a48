/*
 * Checks that Videociety's CATEGORY and GENRE filters reach different items of the stub catalogue
 * server. Every hit for category uv must list UltraViolet, and every hit for genre komoedie must
 * list Komödie. The two id lists, in the order the server returns them, share only vs-08.
 */
package com.welvavik.metadata.provider.videociety;

import static com.welvavik.humaxcast.model.h1de.ArdMediathekActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavik.metadata.Content;
import com.welvavik.stubs.catalogue.CatalogueServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideocietyTest {

    @Test
    public void categoryAndGenreFiltersReachDifferentItems() throws Exception {
        CatalogueServer.start();
        List<String> ultraViolet = new ArrayList<>();
        for (Content c : search(Videociety.Api.Param.Filter.CATEGORY, "uv")) {
            // The cast is needed because categories are read from VideocietyContent, not from
            // Content.
            assertTrue(((VideocietyContent) c).getCategories().contains("UltraViolet"));
            ultraViolet.add(c.getId());
        }
        List<String> comedies = new ArrayList<>();
        for (Content c : search(Videociety.Api.Param.Filter.GENRE, "komoedie")) {
            assertTrue(Arrays.asList(c.getGenres()).contains("Komödie"));
            comedies.add(c.getId());
        }
        // The lists are compared in order, so the stub's result order matters as well as which ids
        // come back.
        assertEquals(Arrays.asList("vs-01", "vs-03", "vs-08"), ultraViolet);
        assertEquals(Arrays.asList("vs-02", "vs-05", "vs-08"), comedies);
    }

    private static List<Content> search(Videociety.Api.Param.Filter filter, String id) throws Exception {
        final List<Content> result = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag, since captured locals must
        // be final. Waiting on this flag rather than on a size also ends the wait when a page
        // comes back empty.
        final boolean[] done = new boolean[1];
        Videociety.with(RuntimeEnvironment.getApplication()).search(
                new Videociety.Api.Param().filter(filter, id).pageSize(20).pageNumber(1),
                new Videociety.Api.Response<List<Content>>() {
            @Override
            public void onSuccess(List<Content> contents) {
                result.addAll(contents);
                done[0] = true;
            }

            @Override
            public void onFailure(Throwable error) {
                // Any failed search turns into an AssertionError.
                throw new AssertionError(error);
            }
        });
        await(() -> done[0]);
        return result;
    }
}
