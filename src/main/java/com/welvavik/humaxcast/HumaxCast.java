/*
 * Talks to an HTTP cast server on a remote device at port 9553. It lists the device's installed
 * apps by category, launches an app, starts, stops or pings streaming for this phone's IPv4
 * address, and asks the device to play a URI. HumaxCast.create builds an instance from a
 * RemoteDevice's address and runs prepare on a background AsyncTask. prepare fetches the ALL app
 * list and records which known ContentProvider packages appear in it, and the Response callback
 * then gets the instance or an UnsupportedException. Api wraps each endpoint in a blocking method,
 * which on Android belongs off the main thread, plus an Async variant that runs it in an AsyncTask
 * and hands the result or the caught exception to a Response. App and AppList carry the parsed
 * results, and App is parcelable.
 */
package com.welvavik.humaxcast;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.github.kevinsawicki.http.HttpRequest;
import com.welvavik.rcu.anymote.RemoteDevice;
import com.welvavik.rcu.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HumaxCast {

    private static final String CAST_SERVER_PORT = "9553";

    /**
     * Passed to create's onFailure when prepare returns false, which happens when the app list
     * request or its parsing fails.
     */
    public static class UnsupportedException extends Exception {}
    public static class NotFoundException extends Exception {}

    /**
     * One installed app on the device: package name, display name and icon URI. getAllAppList
     * builds the icon URI from the API prefix and the package rather than reading it from the
     * JSON.
     */
    public static class App implements Parcelable {
        private String mPackage;
        private String mName;
        private Uri mIconUri;

        /**
         * Parses the string with Uri.parse, so getAllAppList can pass the icon URL it builds as
         * plain text.
         */
        public App(String packageName, String name, String iconUri) {
            this(packageName, name, Uri.parse(iconUri));
        }
        public App(String packageName, String name, Uri iconUri) {
            mPackage = packageName;
            mName = name;
            mIconUri = iconUri;
        }

        public String getPackage() {
            return mPackage;
        }
        public String getName() {
            return mName;
        }
        public Uri getIconUri() {
            return mIconUri;
        }

        @Override
        public String toString() {
            return "HUMAXCAST.APP["+mPackage+", "+mName+", "+mIconUri+"]";
        }
        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * Writes three strings in the order createFromParcel reads them back. The icon is written
         * in its string form, so mIconUri must be non-null here.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mPackage);
            out.writeString(mName);
            out.writeString(mIconUri.toString());
        }
        public static final Parcelable.Creator<App> CREATOR
                = new Parcelable.Creator<App>() {
            // Reads package, name and icon in the same order writeToParcel wrote them; changing
            // the order on one side only would swap the fields.
            public App createFromParcel(Parcel in) {
                String pkg = in.readString();
                String name = in.readString();
                String iconUri = in.readString();
                return new App(pkg, name, Uri.parse(iconUri));
            }

            public App[] newArray(int size) {
                return new App[size];
            }
        };
    }

    /**
     * Known content-provider apps. prepare keeps each one whose packageName equals the package of
     * an app in the device's ALL list.
     */
    public enum ContentProvider {
        ARD_MEDIATHEK("com.humaxtvportal.apps.humax.ard"),
        VIDEOCIETY("com.humaxtvportal.apps.videociety.videociety");

        public final String packageName;
        ContentProvider(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Apps of one category as returned by the device. The category comes from a JSON key or name
     * through sCategoryMap.
     */
    public static class AppList extends ArrayList<App> {
        public enum Category {
            ALL(0),
            RECENT(10),
            RECOMMENDED(5),
            HUMAX_PLUS(4);

            /**
             * Fixed per constant in the constructor, for example RECENT carries 10 and ALL carries
             * 0; getWeight only reads it.
             */
            private int weight;

            Category(int weight) {
                this.weight = weight;
            }

            public int getWeight() {
                return weight;
            }
        }

        private Category mCategory;
        /**
         * The lookup is exact and case-sensitive. "recently" gives RECENT, while "Recent", null or
         * an unknown label falls back to ALL.
         */
        public AppList(String categoryString) {
            if (sCategoryMap.containsKey(categoryString)) {
                mCategory = sCategoryMap.get(categoryString);
            } else {
                mCategory = Category.ALL;
            }
        }

        public AppList(Category category) { mCategory = category; }

        public Category getCategory() {
            return mCategory;
        }

        /**
         * Each category has two spellings, such as "humax-plus" and "humax plus", mapped to the
         * same constant. Two labels in one response can therefore yield two AppLists with equal
         * categories.
         */
        private static Map<String, Category> sCategoryMap = new HashMap<>();
        static {
            sCategoryMap.put("all", Category.ALL);
            sCategoryMap.put("recently", Category.RECENT);
            sCategoryMap.put("humax-plus", Category.HUMAX_PLUS);

            sCategoryMap.put("all apps", Category.ALL);
            sCategoryMap.put("recent", Category.RECENT);
            sCategoryMap.put("recommended", Category.RECOMMENDED);
            sCategoryMap.put("humax plus", Category.HUMAX_PLUS);
        }
    }

    /**
     * The Async methods and create call these from onPostExecute on the main thread. The one
     * exception is create's null-device failure, which fires on the calling thread.
     */
    public interface Response<T> {
        void onSuccess(T t);
        void onFailure(Throwable t);
    }

    /**
     * Blocking wrappers around the cast server's HTTP endpoints, all rooted at mApiPrefix. It is
     * built only through its private constructor, which HumaxCast calls.
     */
    public static class Api {

        private String mApiPrefix;

        private Api(String apiprefix) {
            mApiPrefix = apiprefix;
        }

        /**
         * Sends a GET with 5000 ms read and connect timeouts and an Accept JSON header, then
         * returns the body text. A status that fails request.ok() is wrapped as an
         * HttpRequestException around an IOException such as "HTTP 404". The catch below then
         * unwraps it the same way as the library's own I/O failures, so callers see an
         * IOException.
         */
        private String execute(Uri uri) throws IOException {
            try {
                HttpRequest request = HttpRequest.get(uri.toString())
                                                 .readTimeout(5000)
                                                 .connectTimeout(5000)
                                                 .acceptJson();
                if (!request.ok()) {
                    throw new HttpRequest.HttpRequestException(
                        new IOException("HTTP " + request.code())
                    );
                }
                return request.body();
            } catch (HttpRequest.HttpRequestException e) {
                throw e.getCause();// the wrapped IOException
            }
        }

        private String execute(String url) throws IOException {
            return execute(Uri.parse(url));
        }

        /**
         * Fetches prefix + /description.json and parses it as one JSON object. prepare prints it
         * indented when asked.
         */
        public JSONObject getDescription() throws IOException, JSONException {
            String body = execute(mApiPrefix + "/description.json");
            return new JSONObject(body);
        }

        /**
         * Success is chosen by instanceof JSONObject, so the caught exception goes to onFailure. A
         * null r skips the callback, but the request still runs.
         */
        public void getDescriptionAsync(final Response<JSONObject> r) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    try {
                        return getDescription();
                    } catch (Exception e) {
                        return e;
                    }
                }
                @Override
                protected void onPostExecute(Object obj) {
                    if (r != null) {
                        if (obj instanceof JSONObject) {
                            r.onSuccess((JSONObject) obj);
                        } else {
                            r.onFailure((Throwable) obj);
                        }
                    }
                }
            }.execute();
        }

        /**
         * Accepts two response shapes. In the object form each key is a category label with an
         * array of apps, so {"recent":[{"package_name":"p","name":"n"}]} gives one RECENT list
         * holding App(p, n, prefix/app/p/icon.png). In the array form each element is {"name":
         * label, "list": [apps]}. The body is trimmed first so that surrounding whitespace does
         * not defeat the bracket checks. Any other shape throws IOException "Bad Response".
         */
        public List<AppList> getAllAppList() throws IOException, JSONException {
            String body = execute(mApiPrefix + "/list/app.json");
            body = body.trim();
            List<AppList> list = new ArrayList<>();
            if (body.startsWith("{") && body.endsWith("}")) {
                JSONObject root = new JSONObject(body);
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray valueArray = root.optJSONArray(key);
                    // A non-array or empty value is skipped, so a category key whose value is a
                    // string produces no list.
                    if (valueArray == null || valueArray.length() == 0) {
                        continue;
                    }

                    AppList appList = new AppList(key);
                    for (int i = 0; i < valueArray.length(); ++i) {
                        JSONObject value = valueArray.optJSONObject(i);
                        if (value == null) {
                            continue;
                        }

                        String pkg = value.optString("package_name", null);
                        String name = value.optString("name", null);
                        if (pkg != null && name != null) {
                            // The icon location is derived rather than read: prefix + /app/ +
                            // package + /icon.png.
                            String iconUri = mApiPrefix+"/app/"+pkg+"/icon.png";
                            appList.add(new App(pkg, name, iconUri));
                        }
                    }

                    // In the object form, a category whose entries were all skipped is dropped.
                    // The array form below adds its list even when it is empty.
                    if (appList.size() > 0) {
                        list.add(appList);
                    }
                }
            } else if (body.startsWith("[") && body.endsWith("]")) {
                JSONArray root = new JSONArray(body);
                for (int i = 0; i < root.length(); ++i) {
                    JSONObject value = root.optJSONObject(i);
                    if (value == null) {
                        continue;
                    }

                    // As in the object form, the null fallback leaves out entries missing "name"
                    // or "package_name".
                    String name = value.optString("name", null);
                    JSONArray valueArray = value.optJSONArray("list");
                    // An element without a name string or a list array is skipped as a whole,
                    // whereas a bad app entry inside a list skips only that app.
                    if (name == null || valueArray == null) {
                        continue;
                    }

                    AppList appList = new AppList(name);
                    for (int j = 0; j < valueArray.length(); ++j) {
                        JSONObject appValue = valueArray.optJSONObject(j);
                        if (appValue == null) {
                            continue;
                        }

                        String pkg = appValue.optString("package_name", null);
                        String appName = appValue.optString("name", null);
                        if (pkg != null && appName != null) {
                            String iconUri = mApiPrefix+"/app/"+pkg+"/icon.png";
                            appList.add(new App(pkg, appName, iconUri));
                        }
                    }
                    list.add(appList);
                }
            } else {
                throw new IOException("Bad Response");
            }
            return list;
        }

        /**
         * Failure is chosen by instanceof Exception. A successful getAllAppList returns a non-null
         * list, so onSuccess gets a list that may be empty.
         */
        public void getAllAppListAsync(final Response<List<AppList>> r) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    try {
                        return getAllAppList();
                    } catch (Exception e) {
                        return e;
                    }
                }
                @Override
                protected void onPostExecute(Object obj) {
                    if (r != null) {
                        if (obj instanceof Exception) {
                            r.onFailure((Throwable) obj);
                        } else {
                            r.onSuccess((List<AppList>) obj);
                        }
                    }
                }
            }.execute();
        }

        /**
         * Downloads and parses the whole list on every call and returns the first list whose
         * category matches, or null when none does. Because several labels map to one category, a
         * later list of the same category is never returned.
         */
        public AppList getAppList(AppList.Category category) throws IOException, JSONException {
            for (AppList list : getAllAppList()) {
                if (list.getCategory() == category) {
                    return list;
                }
            }
            return null;
        }

        /**
         * A null result from getAppList is not an Exception, so a missing category reaches
         * onSuccess(null) instead of onFailure.
         */
        public void getAppListAsync(final AppList.Category category, final Response<AppList> r) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    try {
                        return getAppList(category);
                    } catch (Exception e) {
                        return e;
                    }
                }
                @Override
                protected void onPostExecute(Object obj) {
                    if (r != null) {
                        if (obj instanceof Exception) {
                            r.onFailure((Throwable) obj);
                        } else {
                            r.onSuccess((AppList) obj);
                        }
                    }
                }
            }.execute();
        }

        /**
         * Sends a GET to prefix/app/run?package_name=<package>, with the value encoded by
         * Uri.Builder. The body is ignored, so success just means that execute did not throw.
         */
        public void launchApp(App app) throws IOException {
            Uri uri = Uri.parse(mApiPrefix + "/app/run");
            uri = uri.buildUpon()
                     .appendQueryParameter("package_name", app.getPackage())
                     .build();
            execute(uri);
        }

        /**
         * Sends the address from getLocalIpAddress as client_ip. stopStreaming and
         * pingStreamingServer build the same query on their own paths and also discard the body.
         */
        public void startStreaming() throws IOException {
            Uri uri = Uri.parse(mApiPrefix + "/streaming/start.json");
            uri = uri.buildUpon()
                    .appendQueryParameter("client_ip", getLocalIpAddress())
                    .build();
            execute(uri);
        }

        public void stopStreaming() throws IOException {
            Uri uri = Uri.parse(mApiPrefix + "/streaming/stop.json");
            uri = uri.buildUpon()
                    .appendQueryParameter("client_ip", getLocalIpAddress())
                    .build();
            execute(uri);
        }

        public void pingStreamingServer() throws IOException {
            Uri uri = Uri.parse(mApiPrefix + "/streaming/ping.json");
            uri = uri.buildUpon()
                    .appendQueryParameter("client_ip", getLocalIpAddress())
                    .build();
            execute(uri);
        }

        /**
         * Walks the network interfaces in enumeration order and returns the first non-loopback
         * IPv4 address, skipping IPv6 addresses. With several active interfaces, that order
         * decides which address wins. It returns null if none is found or if the enumeration
         * throws.
         */
        public String getLocalIpAddress() {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                     en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                         enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() &&
                                inetAddress instanceof Inet4Address) {
                            android.util.Log.d("HumaxCast", "IP Address = " + inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Uses the same pattern as the other Async methods but with no result: null from
         * doInBackground means launchApp returned normally, and it becomes onSuccess(null).
         */
        public void launchAppAsync(App app, final Response<Void> r) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    try {
                        launchApp(app);
                    } catch (Exception e) {
                        return e;
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Object obj) {
                    if (r != null) {
                        if (obj instanceof Exception) {
                            r.onFailure((Throwable) obj);
                        } else {
                            r.onSuccess(null);
                        }
                    }
                }
            }.execute();

        }

        public void play(Uri uri) throws IOException {
            play(uri, null);
        }

        public void play(Uri uri, String packageName) throws IOException {
            Log.v("play: uri='" + uri + "' to=" + packageName);
            String url_str;
            try {
                url_str = URLEncoder.encode(uri.toString(), "utf-8");
                if (packageName != null) {
                    packageName = URLEncoder.encode(packageName, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            url_str = mApiPrefix + "/play?url=" + url_str;
            if (packageName != null) {
                url_str += "&package_name=" + packageName;
            }
            // execute(String) parses the assembled text again with Uri.parse before making the
            // request.
            execute(url_str);
        }

        public void playAsync(Uri uri, Response<Void> response) {
            playAsync(uri, null, response);
        }

        /**
         * Runs play in an AsyncTask. The shorter overload passes a null package, so the URL then
         * has no package_name.
         */
        public void playAsync(final Uri uri, final String packageName, final Response<Void> response) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    try {
                        play(uri, packageName);
                    } catch (Exception e) {
                        return e;
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Object result) {
                    if (response != null) {
                        if (result instanceof Exception) {
                            response.onFailure((Throwable) result);
                        } else {
                            response.onSuccess(null);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Built once from the device address in the constructor; every request made through this
     * instance goes through it.
     */
    private Api mApi;
    /**
     * Filled only by prepare, which clears it first. getContentProviders returns this live list,
     * not a copy.
     */
    private List<ContentProvider> mContentProviders = new ArrayList<>();

    private HumaxCast(RemoteDevice device) {
        mApi = new Api("http://" + device.getAddress().getHostAddress() + ":" + CAST_SERVER_PORT);
    }

    public List<ContentProvider> getContentProviders() {
        return mContentProviders;
    }

    /**
     * True once prepare has matched at least one known provider package in the device's ALL list.
     */
    public boolean hasContentProvider() {
        return !getContentProviders().isEmpty();
    }

    private boolean prepare() {
        return prepare(false);
    }

    /**
     * Runs on create's background thread. With log set, it fetches the description and prints it
     * indented by 4, and a failure there is only printed. It then rebuilds mContentProviders from
     * the ALL list: for each ContentProvider in declaration order, every app with an equal package
     * adds it, so a duplicated package adds the provider twice. An I/O or JSON failure returns
     * false, while any other exception is printed and true is still returned.
     */
    private boolean prepare(boolean log) {

        if (log) {
            try {
                Log.i(api().getDescription().toString(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared before the request, so a failed call keeps no providers from an earlier prepare.
        mContentProviders.clear();

        try {
            // Sends one app-list request. ALL is the category of lists labelled "all" or "all
            // apps".
            AppList appList = api().getAppList(AppList.Category.ALL);
            for (App app : appList) {
                Log.i(app.toString());
            }

            for (ContentProvider contentProvider : ContentProvider.values()) {
                for (App app : appList) {
                    if (contentProvider.packageName.equals(app.getPackage())) {
                        mContentProviders.add(contentProvider);
                    }
                }
            }

        } catch (IOException | JSONException e) {
            // The request failed, so the box has no cast API and create reports onFailure.
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        android.util.Log.v("TAG", "handleConnected: onFailure mContentProviders.size() == " +
            mContentProviders.size());

        // A cast API that answered without a known provider leaves the provider list empty.
        return true;
    }

    /**
     * A null device gets an immediate IllegalArgumentException on the caller's thread. Otherwise
     * create builds the instance, runs prepare(true) in an AsyncTask and, in onPostExecute,
     * returns the instance on true or an UnsupportedException on false. The instance is delivered
     * even when no provider matched, and hasContentProvider tells those cases apart.
     */
    public static void create(RemoteDevice device, final Response<HumaxCast> r) {
        if (device == null) {
            if (r != null) {
                android.util.Log.v("TAG", "handleConnected: onFailure device == null");
                r.onFailure(new IllegalArgumentException());
            }
            return;
        }
        final HumaxCast cast = new HumaxCast(device);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return cast.prepare(true);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    if (r != null) {
                        r.onSuccess(cast);
                    }
                } else {
                    android.util.Log.v("TAG", "handleConnected: onFailure result == false");
                    if (r != null) {
                        r.onFailure(new UnsupportedException());
                    }
                }
            }
        }.execute();
    }

    /**
     * Gives callers direct access to the endpoint wrapper for the device chosen in create.
     */
    public Api api() {
        return mApi;
    }
}
