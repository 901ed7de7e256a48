/*
 * Composite provider that fans one query out to every registered provider and merges their answers
 * into a single callback. MultipleCallback counts outstanding answers, collects contents and
 * errors, and reports once the count drops to zero. getDefault hands out one lazily created shared
 * instance.
 */
package com.welvavik.metadata;

import com.welvavik.metadata.provider.ContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataProvider extends ContentProvider {

    private Map<String, ContentProvider> mContentProviders = new HashMap<>();
    private static MetadataProvider sProvider;

    public static MetadataProvider getDefault() {
        if (sProvider == null)
            sProvider = new MetadataProvider();

        return sProvider;
    }

    /**
     * Names are map keys, so adding under an existing name replaces the earlier provider.
     */
    public void addProvider(String name, ContentProvider cp) {
        mContentProviders.put(name, cp);
    }

    public ContentProvider getProvider(String name) {
        return mContentProviders.get(name);
    }

    public boolean hasProvider(String name) {
        return mContentProviders.containsKey(name);
    }

    @Override
    protected void onQuery(Param param, Callback callback) {
        MultipleCallback mcb = new MultipleCallback(param, callback);

        // Each provider holds one reference, taken before any query so that an answer given at
        // once cannot release the last one. The merged answer is sent when the last is released.
        for (ContentProvider cp: mContentProviders.values())
            mcb.ref();
        for (ContentProvider cp: mContentProviders.values()) {
            cp.query(param, mcb);
        }
    }

    // consumer param -+- {mcb1-param -+- ... | mcb2-param -+- ...} - consumer callback
    private static class MultipleCallback implements Callback {
        ArrayList<Content> result;
        ArrayList<Throwable> throwables;
        Callback callback;
        int refCount;
        Param param;

        public MultipleCallback(Param param, Callback callback) {
            this.param = param;
            this.callback = callback;
            this.result = new ArrayList<>();
        }

        public MultipleCallback ref() {
            refCount ++;
            return this;
        }

        /**
         * Returns null once the count reaches zero, which signals the caller to deliver the merged
         * answer.
         */
        public MultipleCallback unref() {
            if (--refCount <= 0)
                return null;

            return this;
        }

        @Override
        public void onSuccess(List<Content> list) {
            result.addAll(list);
            if (unref() == null)
                callback();
        }

        @Override
        public void onFailure(Throwable e) {
            if (throwables == null)
                throwables = new ArrayList<Throwable>();

            throwables.add(e);
            if (unref() == null)
                callback();
        }

        private void callback() {
            // Any content wins over failures: with three providers answering two items, an error
            // and an empty list, the consumer gets onSuccess with the two items. Only when nothing
            // was found and at least one provider failed does it report a single Exception whose
            // message joins each error's toString with ";".
            if ((result.size() > 0) || (throwables == null))
                callback.onSuccess(result);
            else {
                String msg = "";
                for (Throwable e: throwables)
                    msg += e.toString() + ";";
                callback.onFailure(new Exception(msg));
            }
        }
    }
}
