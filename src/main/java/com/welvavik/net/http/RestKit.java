/*
 * Issues HTTP GET requests for text and can answer repeat requests from a file cache on disk
 * instead of the network. httpGet first asks Cache.get, which either delivers a stored body to the
 * caller's thread or reports a miss; on a miss the AsyncHttpClient request runs and a successful
 * body is written to the cache before the callback fires. Cache does all file work on its own
 * HandlerThread. JsonResponse turns the text into a JsonPointer, and Param builds ampersand-joined
 * query strings with optional per-key validation.
 */
package com.welvavik.net.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.welvavik.json.JsonPointer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestKit {
	private static final boolean VERBOSE = false;
	private static final String TAG = RestKit.class.getSimpleName();
	private AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Stays null when no cache directory is given, and every cache step is then skipped.
	 */
	private Cache mCache;

	public RestKit() {
		this(null, 0);
	}
	/**
	 * A null cacheDir disables caching. expirationTimeInSeconds is the default age limit, used
	 * whenever a request passes an expiry of 0.
	 */
	public RestKit(File cacheDir, long expirationTimeInSeconds) {
		if(cacheDir != null) {
			mCache = new Cache(cacheDir, expirationTimeInSeconds);
		}
		Log.i(TAG, "HttpClient: cache= " + (mCache == null ? "disabled" : "enabled"));
		// Starting the thread begins looper setup; jobs posted before it is ready are queued, not
		// lost.
		if(mCache != null) mCache.start();
	}
	public AsyncHttpClient getHttpClient() {
		return mClient;
	}
	public interface Response {
		public void onResponse(String result);
		public void onFailure(int statusCode, Throwable error);
	}
	
	public void httpGet(String url, Response response) {
		httpGet(url, 0, response);
	}
	
	public void httpGet(String url, Header[] headers, Response response) {
		httpGet(url, headers, 0, response);
	}
	
	public void httpGet(final String url, long expiryDurationInSecond, Response response) {
		httpGet(url, null, expiryDurationInSecond, response);
	}
	
	public void httpGet(final String url, Header[] headers, long expiryDurationInSecond, Response response) {
		// A true result means the cache has taken over delivery, so no request is sent. An expired
		// or absent entry returns false and falls through to the network.
		if (mCache == null || !mCache.get(url, 
				expiryDurationInSecond, response)) {
			
			mClient.get(null, url, headers, null, new TextHttpResponseHandler() {
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable error) {
					if(response!=null) {
						response.onFailure(statusCode, error);
					}
				}
	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					// The cache key is derived from the URL alone, so the headers do not affect
					// which entry is read back.
					if(mCache != null) mCache.cache(url, responseString);
					if(response!=null) {
						response.onResponse(responseString);
					}	
				}
			});
		}
	}
	
	/**
	 * Subclasses implement the JsonPointer overload and onFailure; the string overload does the
	 * parsing.
	 */
	public static abstract class JsonResponse implements RestKit.Response {
		public abstract void onResponse(JsonPointer data);
		@Override
		public void onResponse(String result) {
			// Trimming matters for cached bodies, which come back with a trailing newline appended
			// per line; without it, "[1]\n" would not end with "]".
			result = result.trim();
			try {
				if(result.startsWith("[") && result.endsWith("]")) {
					onResponse(JsonPointer.by(
							new JSONArray(result)));
				} else {
					onResponse(JsonPointer.by(
							new JSONObject(result)));
				}
			} catch (JSONException e) {
				// A parse error is reported through onFailure with status -1, not a real HTTP
				// code.
				onFailure(-1, e);
			}
		}
	}
	
	/**
	 * Keys and values are joined by compile exactly as stored, with no encoding applied.
	 */
	public static class Param extends HashMap<String, String> {
		public static String booleanToString(boolean b) {
			return b ? "true" : "false";
		}
		public Param add(String key, String value) {
			put(key, value);
			return this;
		}
		public Param add(String key, int value) {
			put(key, Integer.toString(value));
			return this;
		}
		public Param add(String key, boolean value) {
			put(key, booleanToString(value));
			return this;
		}
		public Param add(String key, long value) {
			put(key, Long.toString(value));
			return this;
		}
		/**
		 * Holds either a set of allowed strings or an inclusive numeric range for one key, chosen
		 * by which constructor ran.
		 */
		private static class Syntax {
			String key, defaultValue, values[];
			long minValue, maxValue;
			boolean rangeSyntax;
			public Syntax(String _key, String _defaultValue, String[] _values) {
				key = _key;
				defaultValue = _defaultValue;
				values = _values;
				rangeSyntax = false;
			}
			public Syntax(String _key, long _defaultValue, long _minValue, long _maxValue) {
				key = _key;
				defaultValue = Long.toString(_defaultValue);
				minValue = _minValue;
				maxValue = _maxValue;
				rangeSyntax = true;
			}
			/**
			 * In range mode the value must parse as a long within [minValue, maxValue]. In list
			 * mode it must equal one entry ignoring case; an empty list accepts anything. For
			 * example, with range 1..10, "11" logs and fails, and "abc" fails silently.
			 */
			public boolean match(String value) {
				if(rangeSyntax) {
					try {
						long lvalue = Long.valueOf(value);
						if(lvalue < minValue || maxValue < lvalue) {
							Log.w(TAG, key + ":" + value + " Value out of range(" + minValue +" ~ " + maxValue + ")");
							return false;
						}
					} catch(NumberFormatException e) {
						return false;
					}
				} else {
					if(values.length > 0) {
						for( String v : values) {
							if(v.equalsIgnoreCase(value)) {
								return true;
							}
						}
						return false;
					}
				}
				return true;
			}
		}
		private Map<String, Syntax> mSyntax = new HashMap<String, Syntax>();
		public Param addSyntax(String key, String defaultValue, String... values) {
			mSyntax.put(key, new Syntax(key, defaultValue, values));
			return this;
		}
		public Param addSyntax(String key, int defaultValue, int minValue, int maxValue) {
			// Ints are widened so that a single long-range Syntax serves both types.
			return addSyntax(key, (long)defaultValue, (long)minValue, (long)maxValue);
		}
		public Param addSyntax(String key, int defaultValue) {
			return addSyntax(key, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
		public Param addSyntax(String key, long defaultValue, long minValue, long maxValue) {
			mSyntax.put(key, new Syntax(key, defaultValue, minValue, maxValue));
			return this;
		}
		public Param addSyntax(String key, long defaultValue) {
			return addSyntax(key, defaultValue, Long.MIN_VALUE, Long.MAX_VALUE);
		}
		public Param addSyntax(String key, boolean defaultValue) {
			// Restricts the key to "true" or "false" (any case), with the given boolean as
			// default.
			return addSyntax(key, booleanToString(defaultValue), booleanToString(true), booleanToString(false));
		}
		public String compile() {
			return compile(false);
		}
		/**
		 * Validates each stored pair against its Syntax, if one exists, and returns null on the
		 * first mismatch. Pair order follows HashMap iteration, not insertion. With
		 * fillDefaultValues, each syntax key not present is appended with its default; for
		 * example, {a=1} plus a syntax for b with default 5 gives "a=1&b=5", in either order.
		 */
		public String compile(boolean fillDefaultValues) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> iterator = keySet().iterator();  
			while (iterator.hasNext()) {
				String key = iterator.next(); 
				String value = get(key);
				
				Syntax syntax = mSyntax.get(key);
				if(syntax != null && !syntax.match(value)) {
					Log.w(TAG, "Syntax Error");
					return null;
				}
				if(sb.length() > 0) {
					sb.append('&');
				}
				sb.append(key + "=" + value);
			}
			
			if(fillDefaultValues) {
				iterator = mSyntax.keySet().iterator();  
				while (iterator.hasNext()) {
					String key = iterator.next(); 
					Syntax syntax = mSyntax.get(key);
					// A string syntax declared with a null default adds nothing; a range syntax
					// always has a default.
					if(!containsKey(key) && syntax.defaultValue != null) {
						if(sb.length() > 0) {
							sb.append('&');
						}
						sb.append(key + "=" + syntax.defaultValue);
					}
				}
			}
			return sb.toString();
		}
	}
	/**
	 * Forwards both callbacks to the wrapped response, if there is one, after taking a number from
	 * a shared static counter.
	 */
	private static class DebugResponse implements RestKit.Response {
		static int seqSeed = 0;
		int seq;
		RestKit.Response response;
		String url;
		public DebugResponse(String url, RestKit.Response response) {
			this.url = url;
			this.response = response;
			seq = seqSeed ++;
		}
		@Override
		public void onResponse(String result) {
			if(response != null) response.onResponse(result);
			
		}
		@Override
		public void onFailure(int code, Throwable e) {
			if(response != null) response.onFailure(code, e);
		}
	}
	/**
	 * File reads, writes and deletes run on this HandlerThread. Jobs submitted before its looper
	 * is ready are queued; the queue and the handler are guarded by the queue's lock.
	 */
	private static class Cache extends HandlerThread {
		public static final long CACHE_EXPIRATION_TIME = 3600;
		private static final boolean DEBUG = false;
		
		private File mCacheDir = null;
		/**
		 * In seconds; used when the per-call expiry is 0.
		 */
		private long mExpirationTime = 0;
		private Handler mHandler = null;
		private Queue<Runnable> mDelayedJob = new LinkedList<Runnable>();
		private Cache(File cacheDir, long expirationTimeInSeconds) {
			super("HttpClient.Cache.Thread");
			mCacheDir = cacheDir;
			mExpirationTime = expirationTimeInSeconds;
		}
		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// Setting the handler and draining the queue under the same lock used by
			// runOnCacheThread means no job can slip into the queue after the drain, and queued
			// jobs run here in submission order.
			synchronized (mDelayedJob) {
				mHandler = new Handler(getLooper());
				for( Runnable job : mDelayedJob) {
					job.run();
				}
				mDelayedJob.clear();
			}
		}
		private static void debug(String s) {
		}
		
		private void runOnCacheThread(Runnable runnable) {
			synchronized (mDelayedJob) {
				if(mHandler == null) {
					mDelayedJob.add(runnable);
				} else {
					mHandler.post(runnable);
				}
			}
		}
		/**
		 * Builds the file name from the hash and the length; for example, "abc" has hashCode 96354
		 * and length 3, giving "96354.3". A negative hash keeps its minus sign.
		 */
		private String generateKey(String url) {
			return String.valueOf(url.hashCode()) + "." + url.length();
		}
		public void cache(final String url, final String response) {
			final String cacheKey = generateKey(url);
			// The string is encoded with the platform default charset on the calling thread,
			// before the write is posted.
			final byte[] bytes = response.getBytes();
			runOnCacheThread(new Runnable() {
				@Override
				public void run() {
					File file = new File(mCacheDir, cacheKey);
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
						output.write(bytes);
						output.flush();
						output.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						try { output.close(); } catch (IOException ignored) { }
					}
					debug("caching done: " + cacheKey);
				}
			});
		}
		/**
		 * Checks only that the file exists and ignores expiry.
		 */
		public boolean hit(String url) {
			File file = new File(mCacheDir, generateKey(url));
			return file.exists();
		}
		public boolean get(final String url, long expirationTimeInSecond, final RestKit.Response response) {
			File file = new File(mCacheDir, generateKey(url));
			if(file.exists()) {
				// A zero per-call expiry falls back to the constructor's default. For example,
				// with an expiry of 60, a file written 90 s ago gives 90000 > 60000, so it is
				// deleted and the caller fetches again.
				long expiry = (expirationTimeInSecond == 0) ? mExpirationTime : expirationTimeInSecond;
				if((new Date().getTime()) - file.lastModified() > expiry * 1000L) {
					debug(url + " is expired.");
					final File filePurge = file;
					runOnCacheThread(new Runnable() {
						@Override
						public void run() {
							filePurge.delete();
						}
					});
					return false;
				} else {
					debug("cache hit! : " + url);
					final File cacheFile = file;
					final RestKit.Response cacheResponse = response;
					// Created on the thread calling get, so that the result is posted back there;
					// that thread needs a Looper or Handler construction throws.
					final Handler caller = new Handler();
					runOnCacheThread(new Runnable() {
						@Override
						public void run() {
							BufferedReader br = null;
							try {
								br = new BufferedReader(
										new InputStreamReader(new FileInputStream(cacheFile)));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = br.readLine()) != null) {
									// Each line gets '\n' appended, so the returned text ends with
									// a newline and its line endings become '\n'.
									sb.append(line).append('\n');
								}
								br.close();
								response(sb.toString());
							} catch (Exception e) {
								e.printStackTrace();
								if (br != null) try { br.close(); } catch (IOException ignored) { }
								// Any read error reaches the caller as onFailure with code 404.
								response(null);
							}
						}
						private void response(final String value) {
							caller.post(new Runnable() {
								@Override
								public void run() {
									if(value != null) {
										cacheResponse.onResponse(value);
									} else {
										cacheResponse.onFailure(404, new Exception("empty result"));
									}
								}
							});	
						}
					});
					// Returns as soon as the read is scheduled; the callback arrives later on the
					// caller's thread.
					return true;
				}
			}
			return false;
		}
		
	}
}
