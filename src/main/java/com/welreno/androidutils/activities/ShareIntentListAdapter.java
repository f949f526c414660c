/*
 * Builds each row of the picker by reusing or inflating the given layout, then fills its icon and
 * label views from the ResolveInfo at that position through the activity's PackageManager.
 */
package com.welreno.androidutils.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreno.tango.player.R;

/**
 * Rows of the share picker: one ResolveInfo per app that can receive the share, shown with the
 * app's icon and label.
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object> {
    private final Activity activity;
    private final int layoutId;

    public ShareIntentListAdapter(Activity activity, int layoutId, Object[] resolveInfos) {
        super(activity, layoutId, resolveInfos);
        this.activity = activity;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a null convertView is inflated, with
        // attachToRoot false because the list adds the row itself.
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(layoutId, parent, false);
        }
        // Items are held as Object, so every item must be a ResolveInfo or this cast throws.
        ResolveInfo info = (ResolveInfo) getItem(position);
        PackageManager pm = activity.getPackageManager();
        ((ImageView) row.findViewById(R.id.share_intent_icon)).setImageDrawable(info.loadIcon(pm));
        ((TextView) row.findViewById(R.id.share_intent_label)).setText(info.loadLabel(pm));
        return row;
    }
}
