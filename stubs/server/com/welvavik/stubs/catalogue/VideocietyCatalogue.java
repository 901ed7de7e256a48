// Stand-in for the Videociety catalogue server (part of the catalogue stand-in): serves
// stubs/data/videociety.json under /videociety. An item belongs to a genre or category when its
// "genres" or "categories" name that entry's title.
//   GET /videociety/genres, /videociety/categories   [{"id", "title"}]
//   GET /videociety/search?genre=|category=|date=yyyy-MM-dd&pageNumber=&pageSize=
//                                        {"total", "pageNumber", "pageSize", "items": [...]};
//                                        404 for an unknown genre or category
//   GET /videociety/images/{id}.png      a placeholder picture
package com.welvavik.stubs.catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VideocietyCatalogue {

    private VideocietyCatalogue() {
    }

    @SuppressWarnings("unchecked")
    static void register(HttpServer server) throws IOException {
        Map<String, Object> data = CatalogueHttp.load("videociety.json");
        final List<Map<String, Object>> genres = (List<Map<String, Object>>) data.get("genres");
        final List<Map<String, Object>> categories = (List<Map<String, Object>>) data.get("categories");
        final List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("items");

        CatalogueHttp.route(server, "/videociety/genres", (exchange, query) -> genres);
        CatalogueHttp.route(server, "/videociety/categories", (exchange, query) -> categories);
        CatalogueHttp.route(server, "/videociety/search", (exchange, query) -> {
            String genre = title(genres, query.get("genre"));
            String category = title(categories, query.get("category"));
            if ((query.containsKey("genre") && genre == null) || (query.containsKey("category") && category == null)) {
                return null;
            }
            String date = query.get("date");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> item : items) {
                if ((genre == null || ((List<?>) item.get("genres")).contains(genre))
                        && (category == null || ((List<?>) item.get("categories")).contains(category))
                        && (date == null || date.equals(item.get("releaseDate")))) {
                    found.add(item);
                }
            }
            Map<String, Object> page = CatalogueHttp.page(found, query);
            List<Map<String, Object>> answers = new ArrayList<>();
            for (Object item : (List<?>) page.get("items")) {
                answers.add(answer(exchange, (Map<String, Object>) item));
            }
            page.put("items", answers);
            return page;
        });
        CatalogueHttp.images(server, "/videociety/images/");
    }

    private static String title(List<Map<String, Object>> entries, String id) {
        Map<String, Object> entry = id != null ? CatalogueHttp.find(entries, id) : null;
        return entry != null ? (String) entry.get("title") : null;
    }

    private static Map<String, Object> answer(HttpExchange exchange, Map<String, Object> item) {
        String base = CatalogueHttp.origin(exchange) + "/videociety/";
        Map<String, Object> answer = new LinkedHashMap<>(item);
        answer.put("thumbnail", base + "images/" + item.get("id") + ".png");
        answer.put("poster", base + "images/" + item.get("id") + "-poster.png");
        answer.put("uri", base + "media/" + item.get("id") + ".mp4");
        return answer;
    }
}
