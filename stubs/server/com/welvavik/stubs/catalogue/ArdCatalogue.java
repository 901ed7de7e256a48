// Stand-in for the ARD Mediathek catalogue server (part of the catalogue stand-in): serves
// stubs/data/ard.json under /ard. Each item's "day" is an offset from the server's current day, so
// its broadcast date stays recent.
//   GET /ard/genres                      [{"id", "title"}]
//   GET /ard/search?genre=|date=yyyy-MM-dd&sort=date|genre&order=asc|desc&pageNumber=&pageSize=
//                                        {"total", "pageNumber", "pageSize", "items": [...]};
//                                        404 for an unknown genre
//   GET /ard/images/{id}.png             a placeholder picture
package com.welvavik.stubs.catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ArdCatalogue {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private ArdCatalogue() {
    }

    @SuppressWarnings("unchecked")
    static void register(HttpServer server) throws IOException {
        Map<String, Object> data = CatalogueHttp.load("ard.json");
        final List<Map<String, Object>> genres = (List<Map<String, Object>>) data.get("genres");
        final List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("items");

        CatalogueHttp.route(server, "/ard/genres", (exchange, query) -> genres);
        CatalogueHttp.route(server, "/ard/search", (exchange, query) -> search(exchange, items, genres, query));
        CatalogueHttp.images(server, "/ard/images/");
    }

    @SuppressWarnings("unchecked")
    private static Object search(HttpExchange exchange, List<Map<String, Object>> items,
            List<Map<String, Object>> genres, Map<String, String> query) {
        String genre = query.get("genre");
        if (genre != null && CatalogueHttp.find(genres, genre) == null) {
            return null;
        }
        LocalDate day = query.containsKey("date") ? LocalDate.parse(query.get("date")) : null;

        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if ((genre == null || genre.equals(item.get("genre")))
                    && (day == null || day.equals(when(item).toLocalDate()))) {
                found.add(item);
            }
        }
        Comparator<Map<String, Object>> order = "genre".equals(query.get("sort"))
                ? Comparator.comparing(item -> (String) item.get("genre"))
                : Comparator.comparing(ArdCatalogue::when);
        if ("desc".equals(query.get("order"))) {
            order = order.reversed();
        }
        found.sort(order);

        Map<String, Object> page = CatalogueHttp.page(found, query);
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Object item : (List<?>) page.get("items")) {
            answers.add(answer(exchange, (Map<String, Object>) item));
        }
        page.put("items", answers);
        return page;
    }

    private static ZonedDateTime when(Map<String, Object> item) {
        LocalDate day = LocalDate.now().plusDays((Long) item.get("day"));
        return ZonedDateTime.of(day, LocalTime.parse((String) item.get("time")), ZoneId.systemDefault());
    }

    private static Map<String, Object> answer(HttpExchange exchange, Map<String, Object> item) {
        String base = CatalogueHttp.origin(exchange) + "/ard/";
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", item.get("id"));
        answer.put("title", item.get("title"));
        answer.put("description", item.get("description"));
        answer.put("genre", item.get("genre"));
        answer.put("date", DATE_FORMAT.format(when(item)));
        answer.put("duration", item.get("duration"));
        answer.put("thumbnail", base + "images/" + item.get("id") + ".png");
        answer.put("poster", base + "images/" + item.get("id") + "-poster.png");
        answer.put("uri", base + "media/" + item.get("id") + ".mp4");
        return answer;
    }
}
