// Stand-in for the Shahid catalogue API (part of CatalogueServer): serves stubs/data/shahid.json
// under /shahid/..., filtering by type, searching by keyword, sorting and paging for real.
package com.welvavik.stubs.catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShahidCatalogue {

    private static final String DATA = "stubs/data/shahid.json";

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

    @SuppressWarnings("unchecked")
    static void register(HttpServer server) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        final ShahidCatalogue c = new ShahidCatalogue((Map<String, Object>) Json.parse(text));
        server.createContext("/shahid/programs", ex -> c.programs(ex));
        server.createContext("/shahid/search", ex -> c.search(ex));
        server.createContext("/shahid/channels", ex -> c.channels(ex));
        server.createContext("/shahid/show/", ex -> c.detail(ex, "show"));
        server.createContext("/shahid/series/", ex -> c.detail(ex, "series"));
        server.createContext("/shahid/slides", ex -> c.slides(ex));
    }

    /** ?type=SHOW|SERIES&sort=&order=&pageSize=&pageNumber= */
    private void programs(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        send(ex, data("relatedShows", page(sorted(ofType(q.get("type"), ""), q), q)));
    }

    /** ?keyword=&type=PROGRAM|SHOW|SERIES&pageSize=&pageNumber=: the keyword is found in titles. */
    private void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String keyword = q.containsKey("keyword") ? q.get("keyword").toLowerCase() : "";
        send(ex, data("searchResult", page(sorted(ofType(q.get("type"), keyword), q), q)));
    }

    private void channels(HttpExchange ex) throws IOException {
        send(ex, data("result", page(mChannels, query(ex))));
    }

    /** /shahid/{show|series}/{id}: the program and the others of its genre; an unknown id has no show. */
    private void detail(HttpExchange ex, String type) throws IOException {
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
            data.put("relatedShows", page(related, query(ex)));
        }
        send(ex, Collections.singletonMap("data", data));
    }

    /** Each slider of the data file lists program ids; the response carries the programs. */
    private void slides(HttpExchange ex) throws IOException {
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
        send(ex, Collections.singletonMap("data", Collections.singletonMap("slider", sliders)));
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

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, Object json) throws IOException {
        byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
