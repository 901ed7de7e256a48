package com.welvavik.metadata.provider.videociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        List<Content> ultraViolet = search(Videociety.Api.Param.Filter.CATEGORY, "uv");
        List<Content> comedies = search(Videociety.Api.Param.Filter.GENRE, "komoedie");

        assertFalse(ultraViolet.isEmpty());
        assertFalse(comedies.isEmpty());
        for (Content c : ultraViolet) {
            assertTrue(((VideocietyContent) c).getCategories().contains("UltraViolet"));
        }
        for (Content c : comedies) {
            assertTrue(Arrays.asList(c.getGenres()).contains("Komödie"));
        }
        assertFalse(ids(ultraViolet).equals(ids(comedies)));
    }

    private static List<String> ids(List<Content> contents) {
        List<String> ids = new ArrayList<>();
        for (Content c : contents) {
            ids.add(c.getId());
        }
        return ids;
    }

    private static List<Content> search(Videociety.Api.Param.Filter filter, String id) throws Exception {
        final List<Content> result = new ArrayList<>();
        final Throwable[] failure = new Throwable[1];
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
                failure[0] = error;
                done[0] = true;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(null, failure[0]);
        return result;
    }
}
