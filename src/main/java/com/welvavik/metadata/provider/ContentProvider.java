/*
 * Base for all content sources: the public entry points turn a request into a Param, query
 * normalizes it and wraps the callback, and subclasses answer in onQuery through a Callback. Param
 * is a fluent builder holding categories, sort order, paging, keyword and id; its PreBuiltParam
 * subclasses mark requests already in final form. The callback wrappers add logging, a carried
 * argument, or the ability to drop late answers.
 */
package com.welvavik.metadata.provider;

import android.util.Log;

import com.welvavik.metadata.Content;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentProvider {

    /**
     * Fixed at true, so query wraps every callback in a DebugCallback and each request and result
     * is logged.
     */
    private static final boolean DEBUG = true;

    public enum Category {
        All("all"),
        Movie("movie"),
        TvShow("tvshow"),
        Series("series"),
        Channel("channel"),
        UserDefined("user-defined"),
        Undefined("undefined");

        private String value;
        Category(String value) { this.value = value; }
        public String value() { return value; }
        /**
         * Matches the lowercase value string, not the constant name: "tvshow" gives TvShow, while
         * "TvShow", an unknown string or null gives def.
         */
        public static Category valueOf(String value, Category def) {
            for (Category category: values()) {
                if (category.value.equals(value))
                    return category;
            }
            return def;
        }
    }

    public enum Sort {
        Alpha,
        Date,
        Popular,
        Recommend
    }

    public enum Order {
        Ascending,
        Descending
    }

    /**
     * Copies the given contents, in order, into a new mutable list.
     */
    public List<Content> createList(Content... contents) {
        ArrayList<Content> list = new ArrayList<>();

        for (Content c: contents)
            list.add(c);

        return list;
    }

    /**
     * A keyword takes precedence over an id; either one turns a plain Param into the matching
     * PreBuiltParam with every field copied across, so the id and keyword both survive. With
     * neither set, the param is returned unchanged.
     */
    protected Param buildParam(Param param) {
        Param built = param;
        if (param.getKeyword() != null) {
            built = new KeywordSearchParam(param.getKeyword());
            built.copyFrom(param);
        } else if (param.getId() != null) {
            built = new ContentDetailParam(param.getId());
            built.copyFrom(param);
        }
        return built;
    }

    public void query(Param param, Callback callback) {
        // PreBuiltParam requests, such as those made by search, getFeaturedList and
        // getContentDetail, skip rebuilding.
        if (!(param instanceof PreBuiltParam))
            param = buildParam(param);

        onQuery(param, (DEBUG) ? new DebugCallback(param, callback) : callback);
    }

    public void search(String keyword, Callback callback) {
        query(new KeywordSearchParam(keyword), callback);
    }

    public void getFeaturedList(Callback callback) {
        query(new FeaturedParam(), callback);
    }

    public void getContentDetail(String id, Callback callback) {
        query(new ContentDetailParam(id), callback);
    }

    protected abstract void onQuery(Param query, Callback callback);

    public static abstract class PreBuiltParam extends Param { }

    public static class KeywordSearchParam extends PreBuiltParam {
        public KeywordSearchParam(String keyword) {
            keyword(keyword);
        }
    }

    public static class ContentDetailParam extends PreBuiltParam {
        public ContentDetailParam(String id) {
            id(id);
        }
    }

    public static class ContentListParam extends PreBuiltParam {
        public ContentListParam(Category category) {
            this(category.value());
        }

        public ContentListParam(String category) {
            category(category);
        }

        /**
         * Only the first category counts: none gives Undefined, a known value gives its constant,
         * and any other string such as "drama" gives UserDefined.
         */
        public Category getCategory() {
            String category = getCategoryAsString();
            return (category == null) ? Category.Undefined : Category.valueOf(category, Category.UserDefined);
        }

        public String getCategoryAsString() {
            List<String> categories = getCategories();
            return (categories.size() == 0) ? null : categories.get(0);
        }
    }

    public static class FeaturedParam extends PreBuiltParam {
        public FeaturedParam() {
            // Featured means every category, sorted by recommendation in ascending order.
            category(Category.All);
            sortBy(Sort.Recommend);
        }
    }

    public static class Param {

        private List<String> categories;
        private Sort sort;
        private Order order;
        private int pageNumber, pageSize;
        private String keyword, id;

        public Param() {
            init();
        }

        /**
         * Clears this param's categories and copies the source's items one by one, so the two
         * lists stay separate. All other fields are overwritten, including a keyword or id set by
         * a constructor.
         */
        public void copyFrom(Param src) {
            categories.clear();
            for (String item: src.categories)
                categories.add(item);

            this.sort = src.sort;
            this.order = src.order;
            this.pageNumber = src.pageNumber;
            this.pageSize = src.pageSize;
            this.keyword = src.keyword;
            this.id = src.id;
        }

        /**
         * Defaults are no categories, Alpha ascending, and page 0 with size 20.
         */
        private void init() {
            categories = new ArrayList<>();
            sort = Sort.Alpha;
            order = Order.Ascending;
            pageNumber = 0;
            pageSize = 20;
            keyword = null;
            id = null;
        }

        public Param keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public Param id(String id) {
            this.id = id;
            return this;
        }

        public Param category(Category category) {
            return category(category.value());
        }

        /**
         * Appends, so repeated calls build up a list and duplicates are kept.
         */
        public Param category(String category) {
            categories.add(category);
            return this;
        }

        public Param categories(Category... categories) {
            for (Category component: categories) {
                category(component);
            }
            return this;
        }

        public Param categories(String... categories) {
            for (String component: categories)
                category(component);

            return this;
        }

        public Param sortBy(Sort sort) {
            // Resets the order to Ascending even if a descending order was set before.
            return sortBy(sort, Order.Ascending);
        }

        public Param sortBy(Sort sort, Order order) {
            this.sort = sort;
            this.order = order;
            return this;
        }

        public Param pageNumber(int number) {
            this.pageNumber = number;
            return this;
        }

        public Param pageSize(int size) {
            this.pageSize = size;
            return this;
        }

        public Param page(int number, int size) {
            return this.pageNumber(number).pageSize(size);
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<String> getCategories() {
            return categories;
        }

        public Sort getSort() {
            return sort;
        }

        public Order getOrder() {
            return order;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public int getPageSize() {
            return pageSize;
        }

        public String getKeyword() {
            return keyword;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            // Example: a KeywordSearchParam for "x" in movie with defaults prints
            // "KeywordSearchParam[[movie]], keyword=x order by Alpha(Ascending) [0/20]".
            return getClass().getSimpleName() + "[" + categories.toString() + "]" +
                    ((keyword != null) ? (", keyword=" + keyword) : "") +
                    ((id != null) ? (", id=" + id) : "") +
                    " order by " + sort + "(" + order + ")" +
                    " [" + pageNumber + "/" + pageSize + "]";
        }
    }

    public static class DebugCallback implements Callback {
        Callback callback;
        /**
         * Shared by all instances and bumped once per construction, so a query's log line and its
         * result line carry the same number.
         */
        static int baseSeqNo;
        int seqno;

        public DebugCallback(Param param, Callback callback) {
            this.callback = callback;
            seqno = DebugCallback.baseSeqNo ++;
            Log.d("ContentProvider", "[" + seqno + "] query: " + param.toString());
        }

        public void onSuccess(List<Content> list) {
            Log.d("ContentProvider", "[" + seqno + "] success, count=" + list.size());
            callback.onSuccess(list);
        }

        public void onFailure(Throwable e) {
            Log.d("ContentProvider", "[" + seqno + "] failure, e=" + e);
            callback.onFailure(e);
        }
    }

    /**
     * Holds a value given at construction for use in a subclass's onSuccess or onFailure, both of
     * which are left to that subclass.
     */
    public static abstract class ArgumentCallback<T> implements Callback {
        private T mArgument;
        public ArgumentCallback(T arg) {
            mArgument = arg;
        }
        public T getArgument() { return  mArgument; }
    }

    public static class ExpirableCallback implements Callback {
        private Callback mCallback;
        private boolean mExpired;

        public ExpirableCallback(Callback callback) {
            mCallback = callback;
        }

        /**
         * While expired, both results are dropped without notice; setting it back to false lets
         * later results through.
         */
        public void setExpired(boolean exp) { mExpired = exp; }

        public void onSuccess(List<Content> list) {
            if (!mExpired) {
                mCallback.onSuccess(list);
            }
        }

        public void onFailure(Throwable e) {
            if (!mExpired) {
                mCallback.onFailure(e);
            }
        }
    }

    public interface Callback {

        void onSuccess(List<Content> list);
        void onFailure(Throwable e);
    }
}
