/*
 * Runs an ARD Mediathek search for genre krimi against the stub catalogue server and waits for the
 * answer on the main thread. Each returned content is then written to JSON and parsed back with
 * ArdMediathekContent.parseString. The copy must keep the title, description, release date,
 * thumbnail and poster paths and URI, and must have a duration of 5400.
 */
package com.welvavik.metadata.provider.ard;

import static com.welvavik.humaxcast.model.h1de.ArdMediathekActivityTest.await;
import static org.junit.Assert.assertEquals;

import com.welvavik.metadata.Content;
import com.welvavik.stubs.catalogue.CatalogueServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArdMediathekTest {

    @Test
    public void searchResultSurvivesJsonRoundTrip() throws Exception {
        CatalogueServer.start();
        final List<Content> result = new ArrayList<>();
        // The query asks for genre krimi with 20 items per page, and for page 1, which is the
        // first page because pages are one-based.
        ArdMediathek.Api.Param param = new ArdMediathek.Api.Param()
                .filter(ArdMediathek.Api.Param.Filter.GENRE, "krimi").pageSize(20).pageNumber(1);
        ArdMediathek.with(RuntimeEnvironment.getApplication()).search(param,
                new ArdMediathek.Api.Response<List<Content>>() {
            @Override
            public void onSuccess(List<Content> contents) {
                result.addAll(contents);
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed GET, or a JSON or parse error on any item, becomes an AssertionError.
                throw new AssertionError(error);
            }
        });
        // onSuccess adds the whole list in one step, so the size goes from 0 straight to 4 once
        // the stub's page has arrived.
        await(() -> result.size() == 4);

        for (Content content : result) {
            ArdMediathekContent copy = ArdMediathekContent.parseString(content.toJSON().toString());
            assertEquals(content.getTitle(), copy.getTitle());
            assertEquals(content.getDescription(), copy.getDescription());
            assertEquals(content.getReleaseDate(), copy.getReleaseDate());
            // Duration is compared to a fixed 5400 rather than to the original, so every stub item
            // must carry that value.
            assertEquals(5400, copy.getDuration());
            assertEquals(content.getThumbnailPath(), copy.getThumbnailPath());
            assertEquals(content.getPosterPath(), copy.getPosterPath());
            assertEquals(content.getUri(), copy.getUri());
        }
    }
}
