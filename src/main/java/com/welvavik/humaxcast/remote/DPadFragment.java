/*
 * Remote-control screen with a circular d-pad and a two-page pager of button groups. The d-pad's
 * press and release events become key down and key up commands, and the pager holds media buttons
 * and color-key buttons. Every command goes through the ICommandSender that the host
 * AnymoteBaseActivity supplies, and a send is skipped whenever no sender can be obtained. The
 * pager starts invisible and is faded in and padded once its first layout gives it a real width.
 */
package com.welvavik.humaxcast.remote;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.anymote.Key;
import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.humaxcast.widget.CircleDpad;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.Action;
import com.welvavik.rcu.protocol.ICommandSender;
import com.welvavik.rcu.util.KeyUtil;

/**
 * Registers itself as the d-pad's listener in onCreateView, so d-pad events only arrive after the
 * view has been created.
 */
public class DPadFragment extends Fragment
        implements CircleDpad.OnCircleDpadListener {
    
    private ViewPager mViewPager;
    private PagerAdapter mButtonPageAdapter;
    private CircleDpad mCircleDpad = null;

    public static DPadFragment newInstance() {
        return new DPadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View viewRoot = inflater
                .inflate(R.layout.fragment_dpad, container, false);
        
        mCircleDpad = (CircleDpad) viewRoot.findViewById(R.id.dpad);
        mCircleDpad.setOnCircleDpadListener(this);

        mViewPager = (ViewPager) viewRoot.findViewById(R.id.btn_page);
        // Uses the child fragment manager so the two pages are nested in this fragment and follow
        // its lifecycle. getCount returns 2, so getItem is only asked for positions 0 (media
        // controls) and 1 (color keys).
        mButtonPageAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                AnymoteSubFragment f = null;
                switch (position) {
                    case 0:
                        f = MediaControllerFragment.newInstance();
                        break;
                    case 1:
                        f = ColorKeysFragment.newInstance();
                        break;
                }
                return f;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        // Stays fully transparent until the layout listener has set the padding, so the pager is
        // not seen first at full width and then jumping to its padded layout.
        mViewPager.setAlpha(0);
        mViewPager.setAdapter(mButtonPageAdapter);
        // Once laid out, fade the pager in and center the button group so neighbouring pages peek in
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so the padding and fade run only once.
                        // On devices below Jelly Bean the older removeGlobalOnLayoutListener name
                        // is the one available.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mViewPager.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            mViewPager.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        mViewPager.animate().alpha(1).setDuration(200);
                        int groupWidth = getResources().getDimensionPixelSize(
                                R.dimen.remote_btn_group_width);
                        int viewPagerWidth = mViewPager.getWidth();
                        // Equal side padding centres one button group and leaves room for
                        // neighbouring pages to show. For example, a 1080 px pager with a 600 px
                        // group gives pad 240 and a page margin of 144.
                        int pad = (viewPagerWidth - groupWidth)/2;
                        mViewPager.setPadding(pad, 0, pad, 0);
                        mViewPager.setPageMargin((int) (pad*0.6f));
                    }
                });

        return viewRoot;
    }
    


    /**
     * Returns null when the fragment is detached or the host is not an AnymoteBaseActivity. Unlike
     * the sub-fragment version, it does not require the fragment to be resumed.
     */
    private ICommandSender getCommands() {
		Activity a = getActivity();
		return ((a != null) && (a instanceof AnymoteBaseActivity)) ?
				((AnymoteBaseActivity)getActivity()).getCommands() :
					null;
	}

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
           default:
              break;
        }
    }

	/**
	 * A full press reaches the device as two calls: DOWN when pushedOrReleased is true, then UP
	 * when it is false. KeyUtil maps the five-way button to its key. getCommands is evaluated
	 * again for the send rather than reused from the null check.
	 */
	@Override
	public void onDpadClicked(KeyUtil.FiveWay button, boolean pushedOrReleased) {
		if(getCommands() != null)
		    getCommands().key(KeyUtil.getFiveWayKey(button), 
		    		pushedOrReleased ? Key.Action.DOWN : Key.Action.UP);
	}
	
	/**
	 * Base class for the pager pages. Its getCommands also requires isResumed, so clicks that
	 * arrive while a page is not resumed send nothing.
	 */
	static abstract class AnymoteSubFragment extends Fragment {
		protected ICommandSender getCommands() {
			Activity a = getActivity();
			return (isResumed() && (a != null) && (a instanceof AnymoteBaseActivity)) ?
					((AnymoteBaseActivity)getActivity()).getCommands() :
						null;
		}
	}

	public static class MediaControllerFragment extends AnymoteSubFragment
			implements View.OnClickListener {
		public static MediaControllerFragment newInstance() {
			return new MediaControllerFragment();
		}

		@Override
		public @Nullable
		View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View viewRoot = inflater.inflate(R.layout.fragment_media_controls,
					container, false);

			viewRoot.findViewById(R.id.btn_previous).setOnClickListener(this);
			viewRoot.findViewById(R.id.btn_playpause).setOnClickListener(this);
			viewRoot.findViewById(R.id.btn_next).setOnClickListener(this);

			return viewRoot;
		}

		/**
		 * Each button runs exactly one Action on the sender: previous maps to MEDIA_REWIND,
		 * play/pause to MEDIA_PLAYPAUSE, and next to MEDIA_FORWARD. Clicks from any other view id
		 * are ignored.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.btn_previous:
					if(getCommands() != null)
						Action.MEDIA_REWIND.execute(getCommands());
					break;
				case R.id.btn_playpause:
					if(getCommands() != null)
						Action.MEDIA_PLAYPAUSE.execute(getCommands());
					break;
				case R.id.btn_next:
					if(getCommands() != null)
						Action.MEDIA_FORWARD.execute(getCommands());
					break;
				default:
					break;
			}
		}
	}

	public static class ColorKeysFragment extends AnymoteSubFragment
			implements View.OnClickListener {
		public static ColorKeysFragment newInstance() {
			return new ColorKeysFragment();
		}

		@Override
		public @Nullable
		View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View viewRoot = inflater.inflate(R.layout.fragment_color_keys,
					container, false);

			viewRoot.findViewById(R.id.btn_red).setOnClickListener(this);
			viewRoot.findViewById(R.id.btn_green).setOnClickListener(this);
			viewRoot.findViewById(R.id.btn_yellow).setOnClickListener(this);
			viewRoot.findViewById(R.id.btn_blue).setOnClickListener(this);

			return viewRoot;
		}

		/**
		 * Each of the four color buttons runs its matching COLOR Action, and only when a sender is
		 * available. Clicks from any other view id fall through to the default case and do
		 * nothing.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.btn_red:
					if(getCommands() != null)
						Action.COLOR_RED.execute(getCommands());
					break;
				case R.id.btn_green:
					if(getCommands() != null)
						Action.COLOR_GREEN.execute(getCommands());
					break;
				case R.id.btn_yellow:
					if(getCommands() != null)
						Action.COLOR_YELLOW.execute(getCommands());
					break;
				case R.id.btn_blue:
					if(getCommands() != null)
						Action.COLOR_BLUE.execute(getCommands());
					break;
				default:
					break;
			}
		}
	}

}
