// Stand-in for the Shahid catalogue API (part of CatalogueServer): serves stubs/data/shahid.json
// under /shahid/..., filtering by type, searching by keyword, sorting and paging for real.
package com.welvavik.stubs.catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShahidCatalogue {

    /** Sort name (Shahid.Sort) to the item field it orders by. */
    private static final Map<String, String> SORT_FIELDS = new HashMap<>();
    static {
        SORT_FIELDS.put("Name", "title");
        SORT_FIELDS.put("ReferenceDate", "referenceDate");
        SORT_FIELDS.put("Popular", "views");
        SORT_FIELDS.put("Trending", "trend");
    }

    private final List<Map<String, Object>> mPrograms;
    private final List<Map<String, Object>> mChannels;
    private final List<List<Object>> mSlider;

    @SuppressWarnings("unchecked")
    private ShahidCatalogue(Map<String, Object> data) {
        mPrograms = (List<Map<String, Object>>) data.get("programs");
        mChannels = (List<Map<String, Object>>) data.get("channels");
        mSlider = (List<List<Object>>) data.get("slider");
    }

    static void register(HttpServer server) throws IOException {
        final ShahidCatalogue c = new ShahidCatalogue(CatalogueHttp.load("shahid.json"));
        CatalogueHttp.route(server, "/shahid/programs", (ex, q) -> c.programs(q));
        CatalogueHttp.route(server, "/shahid/search", (ex, q) -> c.search(q));
        CatalogueHttp.route(server, "/shahid/channels", (ex, q) -> data("result", page(c.mChannels, q)));
        CatalogueHttp.route(server, "/shahid/show/", (ex, q) -> c.detail(ex, q, "show"));
        CatalogueHttp.route(server, "/shahid/series/", (ex, q) -> c.detail(ex, q, "series"));
        CatalogueHttp.route(server, "/shahid/slides", (ex, q) -> c.slides());
    }

    /** ?type=SHOW|SERIES&sort=&order=&pageSize=&pageNumber= */
    private Object programs(Map<String, String> q) {
        return data("relatedShows", page(sorted(ofType(q.get("type"), ""), q), q));
    }

    /** ?keyword=&type=PROGRAM|SHOW|SERIES&pageSize=&pageNumber=: the keyword is found in titles. */
    private Object search(Map<String, String> q) {
        String keyword = q.containsKey("keyword") ? q.get("keyword").toLowerCase() : "";
        return data("searchResult", page(sorted(ofType(q.get("type"), keyword), q), q));
    }

    /** /shahid/{show|series}/{id}: the program and the others of its genre; an unknown id has no show. */
    private Object detail(HttpExchange ex, Map<String, String> q, String type) {
        String path = ex.getRequestURI().getPath();
        long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
        Map<String, Object> show = null;
        for (Map<String, Object> p : mPrograms) {
            if (id(p) == id && type.equals(p.get("objectType"))) {
                show = p;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (show != null) {
            List<Map<String, Object>> related = new ArrayList<>();
            for (Map<String, Object> p : mPrograms) {
                if (p != show && p.get("genre").equals(show.get("genre"))) {
                    related.add(p);
                }
            }
            data.put("show", show);
            data.put("relatedShows", page(related, q));
        }
        return Collections.singletonMap("data", data);
    }

    /** Each slider of the data file lists program ids; the response carries the programs. */
    private Object slides() {
        List<Object> sliders = new ArrayList<>();
        for (List<Object> ids : mSlider) {
            List<Object> slides = new ArrayList<>();
            for (Object id : ids) {
                for (Map<String, Object> p : mPrograms) {
                    if (id(p) == ((Number) id).longValue()) {
                        slides.add(p);
                    }
                }
            }
            sliders.add(Collections.singletonMap("slides", slides));
        }
        return data("slider", sliders);
    }

    private List<Map<String, Object>> ofType(String type, String keyword) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : mPrograms) {
            if (("PROGRAM".equals(type) || ((String) p.get("objectType")).equalsIgnoreCase(type))
                    && ((String) p.get("title")).toLowerCase().contains(keyword)) {
                list.add(p);
            }
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> sorted(List<Map<String, Object>> list, Map<String, String> q) {
        final String field = SORT_FIELDS.containsKey(q.get("sort")) ? SORT_FIELDS.get(q.get("sort")) : "title";
        Comparator<Map<String, Object>> byField =
                (a, b) -> ((Comparable) a.get(field)).compareTo(b.get(field));
        list.sort("Descending".equals(q.get("order")) ? byField.reversed() : byField);
        return list;
    }

    /** pageNumber counts from 0; pageSize defaults to 20. */
    private static Map<String, Object> page(List<Map<String, Object>> list, Map<String, String> q) {
        int size = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 20;
        int number = q.containsKey("pageNumber") ? Integer.parseInt(q.get("pageNumber")) : 0;
        int from = Math.min(list.size(), size * number);
        int to = Math.min(list.size(), from + size);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("count", (long) list.size());
        page.put("hasMore", to < list.size());
        page.put("results", new ArrayList<>(list.subList(from, to)));
        return page;
    }

    private static Map<String, Object> data(String key, Object value) {
        return Collections.singletonMap("data", Collections.singletonMap(key, value));
    }

    private static long id(Map<String, Object> item) {
        return ((Number) item.get("id")).longValue();
    }
}
