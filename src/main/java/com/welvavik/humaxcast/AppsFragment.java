/*
 * Shows one category's apps in a grid. newInstance stores the AppList in the fragment arguments,
 * and onCreateView reads it back to fill a GridView through an ArrayAdapter. Each cell gets the
 * app's name and a Picasso-loaded icon. Item clicks reach the host activity only if it implements
 * OnAppClickListener, and scroll events only if it implements AbsListView.OnScrollListener;
 * otherwise they are dropped.
 */
package com.welvavik.humaxcast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.util.Log;

import java.util.List;

/**
 * One page of the Apps screen: a grid of one category's apps. Clicks go to the host's
 * OnAppClickListener, scroll events to the host's AbsListView.OnScrollListener.
 */
public class AppsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_APPS = "apps";

    public interface OnAppClickListener {
        void onAppClick(HumaxCast.App app);
    }

    public static AppsFragment newInstance(HumaxCast.AppList appList) {
        Bundle args = new Bundle();
        // The arguments bundle outlives fragment re-creation, so the list comes back from here
        // rather than from a field.
        args.putParcelableArrayList(ARG_APPS, appList);
        AppsFragment f = new AppsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_apps, container, false);
        // Requires arguments set by newInstance; a fragment built any other way has no bundle to
        // read.
        List<HumaxCast.App> apps = getArguments().getParcelableArrayList(ARG_APPS);
        Log.d(Log.Trace.here() + ":" + apps.size());

        GridView grid = (GridView) viewRoot.findViewById(R.id.apps_grid);
        // The resource id 0 is never inflated, because getView below builds every cell itself.
        grid.setAdapter(new ArrayAdapter<HumaxCast.App>(getActivity(), 0, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one and inflates a new one only
                // otherwise.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_app_item, parent, false);
                HumaxCast.App app = getItem(position);
                ((TextView) view.findViewById(R.id.app_name)).setText(app.getName());
                // Picasso loads asynchronously and shows ic_default until the icon arrives.
                Picasso.with(getContext()).load(app.getIconUri()).placeholder(R.drawable.ic_default)
                        .into((ImageView) view.findViewById(R.id.app_icon));
                return view;
            }
        });
        grid.setOnItemClickListener(this);
        Activity a = getActivity();
        // The scroll listener is optional; a host that doesn't implement it simply gets no scroll
        // events.
        if (a instanceof AbsListView.OnScrollListener) {
            grid.setOnScrollListener((AbsListView.OnScrollListener) a);
        }
        return viewRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity a = getActivity();
        // A click on a host without the listener does nothing.
        if (a instanceof OnAppClickListener) {
            ((OnAppClickListener) a).onAppClick((HumaxCast.App) parent.getItemAtPosition(position));
        }
    }
}
