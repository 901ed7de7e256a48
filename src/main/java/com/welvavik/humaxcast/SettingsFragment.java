/*
 * Shows the settings screen: the most recently connected device's name and address, a button that
 * asks for confirmation before requesting a device change, the app version, and a dialog listing
 * licenses with tappable links. onAttach captures the host activity as the setting-change listener
 * and, when the host supports it, as connectivity listener. The connectivity callbacks and
 * onResume both refresh the device rows through updatePreferences. Confirming the change dialog
 * reports KEY_DEVICE with a null value to the listener.
 */
package com.welvavik.humaxcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.humaxcast.anymote.AnymoteBaseActivity;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.rcu.anymote.RemoteDevice;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsFragment extends Fragment
        implements AnymoteBaseActivity.OnConnectivityChangeListener {
    /**
     * Key reported to the listener when the user confirms a device change; SettingsActivity
     * compares against it without regard to case.
     */
    public final static String KEY_DEVICE = "device";
    /**
     * Opened from the private "pref" store in onCreate.
     */
    private SharedPreferences mPreferences;
    /**
     * Set to the host activity in onAttach only if the host implements the interface, and null
     * otherwise; while null, the change button does nothing.
     */
    private OnSettingChangeListener mOnSettingChangeListener;

    /**
     * The host activity implements this to receive a key and value when a setting changes; this
     * fragment only ever sends KEY_DEVICE with a null value.
     */
    public interface OnSettingChangeListener {
        void onSettingChanged(String key, String value);
    }

    /**
     * Takes no arguments and sets no argument bundle.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getActivity().getSharedPreferences("pref",
                Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_setting, container, false);

        View view = viewRoot.findViewById(R.id.change_button);

        // The confirmation dialog opens only when a listener is attached, since confirming reports
        // to that listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSettingChangeListener != null) {
                    changeAlerDialog();
                }
            }
        });

        View licenses = viewRoot.findViewById(R.id.item_licenses);
        licenses.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                licenseDialog();
            }
        });

        // Shows the versionName of this app's own package; if the lookup fails, the version view
        // keeps whatever text the layout gives it.
        try {
            PackageInfo info = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
            TextView version = (TextView) viewRoot.findViewById(R.id.version);
            version.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return viewRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment registers for connect and disconnect callbacks only if the host supports
        // them; onDetach clears the registration by passing null.
        if (activity instanceof AnymoteBaseActivity) {
            ((AnymoteBaseActivity)activity).setOnConnectivityChangeListener(this);
        }

        // A host that does not implement the interface does not fail the attach; the listener
        // simply stays unset.
        try {
            mOnSettingChangeListener = (OnSettingChangeListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // The listener is unregistered before super.onDetach, while getActivity still returns the
        // host.
        Activity activity = getActivity();
        if (activity instanceof AnymoteBaseActivity) {
            ((AnymoteBaseActivity)activity).setOnConnectivityChangeListener(null);
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device rows are refreshed on every resume because connectivity callbacks are ignored
        // while the fragment is not resumed.
        updatePreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updatePreferences() {
        Activity activity = getActivity();
        View viewRoot = getView();
        if ( activity != null && viewRoot != null ) {
            if ( activity instanceof AnymoteBaseActivity ) {
                RemoteDevice device = ((AnymoteBaseActivity) activity).getRecentlyConnectedDevice();
                TextView name = (TextView) viewRoot.findViewById(R.id.device_name);
                TextView desc = (TextView) viewRoot.findViewById(R.id.device_description);

                if (device != null) {
                    name.setText(device.getName());
                    desc.setText(device.getAddress().getHostAddress());
                    desc.setVisibility(View.VISIBLE);
                } else {
                    name.setText(getResources().getString(R.string.not_connected));
                    desc.setText("");
                    desc.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onConnected() {
        // Skipped while not resumed; the next onResume catches up.
        if (isResumed()) {
            updatePreferences();
        }
    }

    @Override
    public void onDisconnected() {
        if (isResumed()) {
            updatePreferences();
        }
    }

    /**
     * The dialog is shown first, then click listeners are set on the custom layout's own yes and
     * no buttons. Yes reports KEY_DEVICE with null and then dismisses; no only dismisses.
     */
    private AlertDialog changeAlerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_change_dialog, null);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        View yesView = layout.findViewById(R.id.yes_button);
        yesView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the listener is null, tapping yes leaves the dialog open.
                        if (mOnSettingChangeListener != null) {
                            mOnSettingChangeListener.onSettingChanged(KEY_DEVICE, null);
                            dialog.dismiss();
                        }
                    }
                }
        );

        View noView = layout.findViewById(R.id.no_button);
        noView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

        return dialog;
    }

    /**
     * Builds a titled dialog whose custom layout holds a list filled by LicenseListAdapter, then
     * shows and returns it.
     */
    private AlertDialog licenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_license_dialog, null);

        ListView listView = (ListView) layout.findViewById(R.id.list_view);
        LicenseListAdapter adapter = new LicenseListAdapter(getActivity());
        listView.setAdapter(adapter);

        final AlertDialog dialog = builder.setTitle(R.string.setting_license_name)
                        .setView(layout).create();
        // The title and divider are found by their platform ids only once the dialog is showing,
        // which is why this work runs in the show listener rather than after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Recolor the platform dialog title and its divider
                TextView title = (TextView) dialog.findViewById(getResources()
                        .getIdentifier("alertTitle", "id", "android"));
                title.setTextColor(getResources().getColor(R.color.van_primary_dark));

                View titleDivider = dialog.findViewById(Resources.getSystem()
                        .getIdentifier("titleDivider", "id", "android"));
                titleDivider.setBackgroundResource(R.color.van_primary_dark);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Pairs entries from two string arrays by index: names from license_item_name and links from
     * license_item_link. The count follows the name array, so each position needs a matching link.
     */
    private class LicenseListAdapter extends BaseAdapter {

        private static final String TAG = "LicenseListAdapter";
        private LayoutInflater inflater = null;
        private final ArrayList<String> itemName = new ArrayList<String>();
        private final ArrayList<String> itemLink = new ArrayList<String>();

        public LicenseListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            initList(context);
        }

        private void initList(Context context) {
            Collections.addAll(itemName, getResources().getStringArray(R.array.license_item_name));
            Collections.addAll(itemLink, getResources().getStringArray(R.array.license_item_link));
        }

        @Override
        public int getCount() {
            return itemName.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates its layout and stores a holder as its tag; a recycled row reuses
            // that holder instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_license_item, null);
                holder.itemNameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.itemLinkView = (TextView) convertView.findViewById(R.id.item_link);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setupCell(holder, position, convertView);
            return convertView;
        }

        private void setupCell(ViewHolder holder, final int position, View convertView) {

            final String name = itemName.get(position);
            final String link = itemLink.get(position);

            holder.itemNameView.setText(name);
            holder.itemLinkView.setText(link);

            // The click listener is set again on every bind, so a recycled row opens its current
            // link. An empty link does nothing; any other link is parsed into a URI and opened
            // with a VIEW intent.
            holder.itemLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!link.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri =  Uri.parse(link);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
            });
        }

        private class ViewHolder {
            private TextView itemNameView;
            private TextView itemLinkView;
        }
    }
}
