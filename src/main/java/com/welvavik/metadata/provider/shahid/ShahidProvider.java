/*
 * Serves content queries asynchronously by turning each query parameter into a Shahid request and
 * converting the JSON reply into Content objects through ShahidContentFactory. onQuery picks the
 * path: featured slides, keyword search, one program's details, or a category listing of shows,
 * series or channels. The first category in the parameter drives both the listing choice and which
 * detail request is sent. Replies reach the caller's callback as a list or an error.
 */
package com.welvavik.metadata.provider.shahid;

import android.content.Context;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.Content;
import com.welvavik.metadata.provider.AsyncContentProvider;
import com.welvavik.metadata.provider.ContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShahidProvider extends AsyncContentProvider {
    /**
     * Without a context no cache directory is enabled.
     */
    public ShahidProvider() {
        this(null);
    }

    public ShahidProvider(Context context) {
        if (context != null) {
            // Cache enabling is a static call on Shahid, not state held by this provider.
            Shahid.Cache.enable(context.getCacheDir());
        }
    }

    /**
     * Maps generic sort keys to Shahid's: Alpha to Name, Date to ReferenceDate, Popular to
     * Popular, Recommend to Trending; any other key sorts by Name.
     */
    private Shahid.Sort shahidSort(ContentProvider.Sort sort) {
        Shahid.Sort s;
        switch (sort) {
        case Alpha:
            s = Shahid.Sort.Name;
            break;
        case Date:
            s = Shahid.Sort.ReferenceDate;
            break;
        case Popular:
            s = Shahid.Sort.Popular;
            break;
        case Recommend:
            s = Shahid.Sort.Trending;
            break;
        default:
            s = Shahid.Sort.Name;
            break;
        }
        return s;
    }

    /**
     * Any order other than Descending maps to Ascending.
     */
    private Shahid.Order shahidOrder(ContentProvider.Order order) {
        Shahid.Order o;
        switch (order) {
        case Ascending:
            o = Shahid.Order.Ascending;
            break;
        case Descending:
            o = Shahid.Order.Descending;
            break;
        default:
            o = Shahid.Order.Ascending;
            break;
        }
        return o;
    }

    /**
     * An empty category list gives UserDefined; otherwise the first entry is converted with
     * UserDefined passed as the fallback value. UserDefined has no case in either switch below, so
     * it ends in the unsupported-category failure.
     */
    private ContentProvider.Category firstCategory(Param param) {
        List<String> categories = param.getCategories();
        return categories.size() == 0 ? ContentProvider.Category.UserDefined
                : ContentProvider.Category.valueOf(
                        categories.get(0), ContentProvider.Category.UserDefined);
    }

    @Override
    protected void onQuery(Param param, final Callback callback) {
        // Parameter subclasses are checked before categories, so a featured, search or detail
        // parameter ignores its category list here; detail requests still read it in
        // getContentDetailInternal.
        if (param instanceof FeaturedParam) {
            getFeaturedListInternal(callback);
        } else if (param instanceof KeywordSearchParam) {
            searchInternal(param, callback);
        } else if (param instanceof ContentDetailParam) {
            getContentDetailInternal(param, callback);
        } else {
            switch (firstCategory(param)) {
            case TvShow:
                // Paging and sort are applied to a show request, and the chained builder result is
                // cast back to ProgramSearchParamRequest before it is sent.
                Shahid.ProgramSearchParamRequest showReq =
                        (Shahid.ProgramSearchParamRequest) new Shahid.ShowProgramSearchParamRequest()
                        .pageSize(param.getPageSize())
                        .pageNumber(param.getPageNumber())
                        .sort(shahidSort(param.getSort()), shahidOrder(param.getOrder()));
                Shahid.getPrograms(showReq)
                        .execute(new Shahid.Callback.Helper<JSONArray>("/data/relatedShows/results") {
                            @Override
                            public void onSuccess(JSONArray response, boolean hasMore) {
                                List<Content> list = ShahidContentFactory.createMediaList(response);
                                callback.onSuccess(list);
                            }
                            @Override
                            public void onFailure(Throwable e) {
                                callback.onFailure(e);
                            }
                        });
                break;
            // Same as the TvShow case except for the series request class.
            case Series:
                Shahid.ProgramSearchParamRequest seriesReq =
                        (Shahid.ProgramSearchParamRequest) new Shahid.SeriesProgramSearchParamRequest()
                        .pageSize(param.getPageSize())
                        .pageNumber(param.getPageNumber())
                        .sort(shahidSort(param.getSort()), shahidOrder(param.getOrder()));
                Shahid.getPrograms(seriesReq)
                        .execute(new Shahid.Callback.Helper<JSONArray>("/data/relatedShows/results") {
                            @Override
                            public void onSuccess(JSONArray response, boolean hasMore) {
                                List<Content> list = ShahidContentFactory.createMediaList(response);
                                callback.onSuccess(list);
                            }
                            @Override
                            public void onFailure(Throwable e) {
                                callback.onFailure(e);
                            }
                        });
                break;
            case Channel:
                // Channels are fetched without paging or sort, and results are read at
                // "/data/result/results".
                Shahid.getChannels().execute(new Shahid.Callback.Helper<JSONArray>("/data/result/results") {
                    @Override
                    public void onSuccess(JSONArray response, boolean hasMore) {
                        callback.onSuccess(ShahidContentFactory.createMediaList(response));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        callback.onFailure(e);
                    }
                });
                break;
            default:
                // Reported through the callback rather than thrown, so the caller still gets an
                // answer.
                callback.onFailure(new IllegalArgumentException("unsupported category:"+firstCategory(param)));
                break;
            }
        }
    }

    private void searchInternal(Param param, final Callback callback) {
        // Searches only with the fixed "PROGRAM" type and ignores sort and order; results come
        // from "/data/searchResult/results".
        Shahid.NameSearchParam req = (Shahid.NameSearchParam) new Shahid.NameSearchParam(param.getKeyword(), "PROGRAM")
                .pageSize(param.getPageSize())
                .pageNumber(param.getPageNumber());
        Shahid.search(req)
            .execute(new Shahid.Callback.Helper<JSONArray>("/data/searchResult/results") {
                @Override
                public void onSuccess(JSONArray response, boolean hasMore) {
                    callback.onSuccess(ShahidContentFactory.createMediaList(response));
                }
                @Override
                public void onFailure(Throwable e) {
                    callback.onFailure(e);
                }
            });
    }

    private void getContentDetailInternal(Param param, final Callback callback) {
        // Shared by both detail requests: it builds the program from "/data/show", attaches the
        // related shows, and hands the caller a list built from that one item.
        Shahid.Callback<JSONObject> shahidResponse = new Shahid.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject show = JsonPointer.get(response, "/data/show").asJSONObject();
                if (show == null) {
                    // Calls this handler's own onFailure, which forwards the error to the caller.
                    onFailure(new NoSuchFieldException());
                } else {
                    // The cast throws ClassCastException if "/data/show" has a channel, episode or
                    // season objectType, and createMedia throws for an unknown one.
                    ShahidProgram detail = (ShahidProgram)ShahidContentFactory.createMedia(show);
                    JSONArray related = JsonPointer.get(response, "/data/relatedShows/results").asJSONArray();
                    if (related != null) {
                        List<Content> relatedList = ShahidContentFactory.createMediaList(related);
                        for (Content c : relatedList) {
                            detail.addReleatedContents(c);
                        }
                    }
                    // createList is inherited from the provider base class and receives the single
                    // detail object.
                    callback.onSuccess(ShahidProvider.this.createList(detail));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }
        };
        switch(firstCategory(param)) {
        case TvShow:
            // param.getId() must be a decimal integer; otherwise Integer.parseInt throws
            // NumberFormatException from this call instead of reaching the callback.
            Shahid.getShowProgram(Integer.parseInt(param.getId())).execute(shahidResponse);
            break;
        case Series:
            Shahid.getSeriesProgram(Integer.parseInt(param.getId())).execute(shahidResponse);
            break;
        default:
            callback.onFailure(new IllegalArgumentException("Unsupported category "+firstCategory(param)));
            break;
        }
    }

    private void getFeaturedListInternal(final Callback callback) {
        Shahid.getSlidesWithTemplate().execute(new Shahid.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                List<Content> list = new ArrayList<Content>();
                // A reply without a "/data/slider" array fails; an empty array succeeds with an
                // empty list.
                JSONArray sliders = JsonPointer.get(response, "/data/slider").asJSONArray();
                if (sliders == null) {
                    onFailure(new Exception("empty result"));
                } else {
                    for (int i = 0; i < sliders.length(); i++) {
                        JSONObject slider = sliders.optJSONObject(i);
                        if (slider == null) continue;
                        // Only the first slide of each slider is used; sliders that are not
                        // objects or have no first slide are skipped.
                        JSONObject slide = JsonPointer.get(slider, "/slides/0").asJSONObject();
                        if (slide == null) continue;
                        Content content = ShahidContentFactory.createMedia(slide);
                        if (content != null) {
                            list.add(content);
                        }
                    }
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }
        });
    }
}
