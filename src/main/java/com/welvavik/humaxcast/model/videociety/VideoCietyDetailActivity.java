/*
 * Shows one Videociety item that arrives as a JSON string in the "content" intent extra.
 * getContent parses it on first use and caches it. The detail fragment receives the same item
 * again as a JSON string argument and fills the director, actor and description views from it. A
 * cast click asks the connected HumaxCast API to play the item's URI with the Videociety package
 * name.
 */
package com.welvavik.humaxcast.model.videociety;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devspark.robototextview.widget.RobotoTextView;
import com.welvavik.humaxcast.HumaxCast;
import com.welvavik.metadata.Content;
import com.welvavik.metadata.provider.videociety.VideocietyContent;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;
import com.welvavik.util.UiUtils;

import java.text.ParseException;

import org.json.JSONException;

public class VideoCietyDetailActivity extends VideoContentDetailActivity {

	private VideocietyContent mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.trace();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.trace();
	}

	@Override
	protected Content getContent() {
		// Parses only while nothing is cached, so after a failed parse this returns null and
		// parsing is tried again on the next call.
		if (mContent == null) {
			mContent = getContentFromIntent();
		}
		return mContent;
	}

	@Override
	protected Fragment getContentFragment() {
		// Reads the cached item, so getContent must have run first to fill mContent.
		return VideoContentDetailFragment.newInstance(mContent);
	}

	private VideocietyContent getContentFromIntent() {
		VideocietyContent c = null;

		// Every failure, including a missing intent, a missing extra or a parse error, ends in the
		// catch block and gives a null result.
		try {
			Intent intent = getIntent();
			if (intent == null) {
				throw new IllegalArgumentException("no intent");
			}

			String jsonString = intent.getStringExtra("content");
			if (jsonString == null) {
				throw new IllegalArgumentException("no 'Content'");
			}

			c = VideocietyContent.parseString(jsonString);

		} catch (Exception e) {
			Log.w("Failed to get '" + Content.class.getSimpleName() + "'. e=" + e);
		}

		return c;
	}

	@Override
	protected void onConnected(ICommandSender sender, HumaxCast humaxCast) {
		super.onConnected(sender, humaxCast);
	}

	@Override
	public void onDisconnected() {
		super.onDisconnected();
	}

	@Override
	protected void onCastClicked() {
		// Does nothing while no HumaxCast connection is available.
		if (getHumaxCast() != null) {
			getHumaxCast().api().playAsync(mContent.getUri(), HumaxCast.ContentProvider.VIDEOCIETY.packageName, null);
		}
	}

	public static class VideoContentDetailFragment extends Fragment {
		private VideocietyContent mContent;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Without arguments, or after a parse error, mContent stays null and onCreateView
			// returns the layout unfilled.
			Bundle args = getArguments();
			if (args != null) {
				String contentString = args.getString("content", null);
				if (contentString != null) {
					try {
						mContent = VideocietyContent.parseString(contentString);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public static VideoContentDetailFragment newInstance(VideocietyContent content) {
			VideoContentDetailFragment fragment = new VideoContentDetailFragment();
			Bundle args = new Bundle();
			args.putString("content", content.toJSON().toString());
			fragment.setArguments(args);
			return fragment;
		}

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View viewRoot = inflater.inflate(R.layout.fragment_video_content_detail, container, false);

			if (mContent != null) {
				RobotoTextView director, actor, description;

				for (String c : mContent.getCategories()) {
					if (c.equalsIgnoreCase("UltraViolet")) {
						Log.d(c);
						break;
					}
				}

				director = (RobotoTextView) viewRoot.findViewById(R.id.director);
				director.setText(UiUtils.getStringArray(mContent, "directors"));

				actor = (RobotoTextView) viewRoot.findViewById(R.id.actor);
				String actorString = "";
				// Joins actors with commas; for example, ["A", "B"] becomes "A, B", and an empty
				// list gives empty text.
				for (String a : mContent.getActors()) {
					if (!actorString.isEmpty()) {
						actorString += ", ";
					}
					actorString += a;
				}
				actor.setText(actorString);

				description = (RobotoTextView) viewRoot.findViewById(R.id.description);
				String desc = mContent.getDescription();
				if (desc != null) {
					desc = desc.trim();
				}
				// Blank text, or the word null in any letter case, counts as no description; for
				// example, " NULL " trims to "NULL" and clears the view.
				if (desc == null || desc.length() == 0 || desc.equalsIgnoreCase("null")) {
					description.setText("");
				} else {
					description.setText(mContent.getDescription());
				}
			}

			return viewRoot;
		}
	}
}
