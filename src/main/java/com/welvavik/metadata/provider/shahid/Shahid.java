/*
 * Builds Shahid GET URLs from the base URL, a path and an optional RestKit.Param query. The static
 * factory methods return a Request, whose execute runs through the shared RestKit and passes the
 * callback a JSONObject or a failure. Callback.Helper narrows that object to one value and its
 * hasMore flag. Cache.enable swaps the shared RestKit for a caching one. It affects every later
 * execute, including Requests built earlier, since execute reads the field at call time.
 */
package com.welvavik.metadata.provider.shahid;

import android.net.Uri;

import com.welvavik.json.JsonPointer;
import com.welvavik.net.http.RestKit;
import com.welvavik.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Shahid catalogue API. Each request is a GET through RestKit, answered with the
 * response's JSON object. The base URL comes from the system property "shahid.base.url".
 */
public class Shahid {

    /**
     * Read once when the class loads, so the property must be set before Shahid is first used; a
     * built-in default applies otherwise.
     */
    public static final String BASE_URL =
            System.getProperty("shahid.base.url", "http://127.0.0.1:9580/shahid");

    /**
     * Passed to RestKit with the cache directory in Cache.enable.
     */
    private static final long CACHE_EXPIRATION_TIME = 3600;

    /**
     * Not final so that Cache.enable can replace it.
     */
    private static RestKit sRestKit = new RestKit();

    public enum Sort {
        Name,
        ReferenceDate,
        Popular,
        Trending
    }

    public enum Order {
        Ascending,
        Descending
    }

    public static class Cache {
        /**
         * Later requests are answered from files in cacheDir while they are younger than an hour.
         */
        public static void enable(File cacheDir) {
            sRestKit = new RestKit(cacheDir, CACHE_EXPIRATION_TIME);
        }
    }

    public interface Callback<T> {
        void onSuccess(T response);
        void onFailure(Throwable e);

        /**
         * Hands on the value at a JSON pointer of the response, and the "hasMore" flag found
         * beside it. A response without that value fails with NoSuchFieldException.
         */
        abstract class Helper<T> implements Callback<JSONObject> {
            private String mPointer;

            public Helper(String jsonPointer) {
                mPointer = jsonPointer;
            }

            public abstract void onSuccess(T value, boolean hasMore);

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(JSONObject response) {
                // Only an array or object is accepted. The unchecked cast means T must match the
                // type actually found.
                JsonPointer value = JsonPointer.get(response, mPointer);
                if (!value.isJSONArray() && !value.isJSONObject()) {
                    onFailure(new NoSuchFieldException(mPointer));
                    return;
                }
                // A response without hasMore counts as having no more pages.
                boolean hasMore = JsonPointer.get(response, mPointer + "/../hasMore").asBoolean(false);
                onSuccess((T) value.asObject(), hasMore);
            }
        }
    }

    public static class SearchParam {
        /**
         * Package-private so Shahid's factory methods can read it.
         */
        RestKit.Param mParam = new RestKit.Param();

        public SearchParam pageSize(int size) {
            mParam.add("pageSize", size);
            return this;
        }

        public SearchParam pageNumber(int number) {
            mParam.add("pageNumber", number);
            return this;
        }

        public SearchParam sort(Sort sort, Order order) {
            // Sends the enum names as they are, e.g. Sort.ReferenceDate with Order.Descending
            // gives sort=ReferenceDate and order=Descending.
            mParam.add("sort", sort.name()).add("order", order.name());
            return this;
        }
    }

    public static class ProgramSearchParamRequest extends SearchParam {
        /**
         * Only the SHOW and SERIES subclasses reach this, each adding its type before any paging
         * values.
         */
        protected ProgramSearchParamRequest(String type) {
            mParam.add("type", type);
        }
    }

    public static class ShowProgramSearchParamRequest extends ProgramSearchParamRequest {
        public ShowProgramSearchParamRequest() {
            super("SHOW");
        }
    }

    public static class SeriesProgramSearchParamRequest extends ProgramSearchParamRequest {
        public SeriesProgramSearchParamRequest() {
            super("SERIES");
        }
    }

    /**
     * type is "PROGRAM" (shows and series), "SHOW" or "SERIES".
     */
    public static class NameSearchParam extends SearchParam {
        public NameSearchParam(String keyword, String type) {
            // The keyword is passed through Uri.encode before being added to the query.
            mParam.add("keyword", Uri.encode(keyword)).add("type", type);
        }
    }

    public static class Request {
        private String mUrl;

        private Request(String path, RestKit.Param param) {
            String query = param.compile();
            // An empty query adds no '?', e.g. getShowProgram(7) gives the base URL plus
            // "/show/7".
            mUrl = BASE_URL + path + (query.isEmpty() ? "" : "?" + query);
        }

        public void execute(final Callback<JSONObject> callback) {
            Log.d("GET " + mUrl);
            sRestKit.httpGet(mUrl, new RestKit.JsonResponse() {
                @Override
                public void onResponse(JsonPointer data) {
                    // A response that isn't a JSON object fails with a JSONException naming the
                    // URL.
                    JSONObject response = data.asJSONObject();
                    if (response == null) {
                        callback.onFailure(new JSONException("no object: " + mUrl));
                    } else {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // The HTTP status code is not passed on; the callback gets only the error.
                    callback.onFailure(error);
                }
            });
        }
    }

    public static Request getPrograms(ProgramSearchParamRequest request) {
        return new Request("/programs", request.mParam);
    }

    public static Request getChannels() {
        return new Request("/channels", new RestKit.Param());
    }

    public static Request search(NameSearchParam request) {
        return new Request("/search", request.mParam);
    }

    public static Request getShowProgram(int id) {
        return new Request("/show/" + id, new RestKit.Param());
    }

    public static Request getSeriesProgram(int id) {
        return new Request("/series/" + id, new RestKit.Param());
    }

    /**
     * The home page's sliders, each with its slides.
     */
    public static Request getSlidesWithTemplate() {
        return new Request("/slides", new RestKit.Param());
    }
}
