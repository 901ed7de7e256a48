/*
 * Detail screen for one content item, received as a JSON string under "content" in the starting
 * intent. getContent parses that string lazily and caches the result. getContentFragment wraps the
 * cached content in ArdContentDetailFragment. That fragment receives the content again as JSON in
 * its arguments and shows the title, release date with duration, and description. The cast action
 * asks the connected HumaxCast device to play the content's URI.
 */
package com.welvavik.humaxcast.model.h1de;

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
import com.welvavik.metadata.provider.ard.ArdMediathekContent;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.util.Log;
import com.welvavik.util.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class ArdMediathekDetailActivity extends ArdContentDetailActivity {
    /**
     * Stays null until getContent runs. It also stays null when parsing fails, in which case each
     * later getContent call tries again.
     */
    private ArdMediathekContent mContent;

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
        // lazily read from the intent
        if (mContent == null) {
            mContent = getContentFromIntent();
        }
        return mContent;
    }

    @Override
    protected Fragment getContentFragment() {
        // Reads the field directly rather than calling getContent(), so getContent must already
        // have filled it.
        return ArdContentDetailFragment.newInstance(mContent);
    }

    /**
     * Every failure here is logged as a warning and returns null: no intent, no "content" extra,
     * or a parse error.
     */
    private ArdMediathekContent getContentFromIntent() {
        ArdMediathekContent content;
        try {
            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalArgumentException("no intent");
            }
            String jsonContent = intent.getStringExtra("content");
            if (jsonContent == null) {
                throw new IllegalArgumentException("no 'Content'");
            }

            content = ArdMediathekContent.parseString(jsonContent);
        } catch (Exception e) {
            Log.w("Failed to get 'Content'. e=" + e);
            content = null;
        }
        return content;
    }

    @Override
    protected void onConnected(ICommandSender sender, HumaxCast api) {
        super.onConnected(sender, api);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
    }

    // called by the cast button; plays the content on the connected device
    @Override
    protected void onCastClicked() {
        // Does nothing when there is no HumaxCast connection. Otherwise it plays mContent's URI,
        // names the ARD Mediathek provider's package, and passes null as the third argument.
        if (getHumaxCast() != null)
            getHumaxCast().api().playAsync(mContent.getUri(), 
                                HumaxCast.ContentProvider.ARD_MEDIATHEK.packageName, null);
    }

    /**
     * Fragment of Content Detail info.
     */
    public static class ArdContentDetailFragment extends Fragment {
        private ArdMediathekContent mContent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Parse errors are only printed and leave mContent null. onCreateView then returns the
            // layout without filling any text.
            Bundle args = getArguments();
            if (args != null) {
                String jsonString = args.getString("content", null);

                if (jsonString != null) {
                    try {
                        mContent = ArdMediathekContent.parseString(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public static ArdContentDetailFragment newInstance(ArdMediathekContent content) {
            ArdContentDetailFragment fragment = new ArdContentDetailFragment();

            Bundle arguments = new Bundle();
            // Storing the content as JSON in the arguments lets the fragment rebuild it from its
            // own arguments in onCreate.
            arguments.putString("content", content.toJSON().toString());
            fragment.setArguments(arguments);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View viewRoot = inflater.inflate(R.layout.fragment_ard_content_detail, container, false);

            if (mContent != null) {
                RobotoTextView textView = (RobotoTextView) viewRoot.findViewById(com.welvavik.rcu.R.id.title);
                textView.setText(mContent.getTitle());

                RobotoTextView textViewDate = (RobotoTextView) viewRoot.findViewById(R.id.date);
                Date releaseDate = mContent.getReleaseDate();

                if(releaseDate != null){
                    // Formats the date as two-digit day, two-digit month and four-digit year,
                    // separated by dots, using a fixed en-US locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("en", "US"));
                    String strDate = "";

                    strDate = dateFormat.format(releaseDate);

                    // Add Duration
                    // optLong gives 0 when the key is absent or not a number, and a duration of 0
                    // adds nothing, so the date shows alone.
                    strDate += UiUtils.stringFormatSec(getActivity(), mContent.toJSON().optLong("duration"));

                    textViewDate.setText(strDate);
                }

                RobotoTextView textViewDesc = (RobotoTextView) viewRoot.findViewById(R.id.description);

                String desc = mContent.getDescription();

                // The trimmed copy is used only for the test. When the test passes, the untrimmed
                // description is what gets displayed.
                if(desc!= null)
                    desc = desc.trim();

                // A blank description, or one that is the literal text "null" in any letter case,
                // is shown as empty text.
                if(desc != null && desc.length() != 0 && !desc.equalsIgnoreCase("null")){
                    textViewDesc.setText(mContent.getDescription());
                } else {
                    textViewDesc.setText("");
                }
            }

            return viewRoot;
        }
    }
}
