/*
 * Builds a share dialog for one downloaded item. showChooser asks the package manager for
 * activities that accept plain-text ACTION_SEND, drops packages listed in excluded_packages, and
 * shows the rest sorted by label through ApplicationsAdapter. Tapping a row classifies the package
 * into an AppType, picks that type's text resource, fills it from the item and preferences, and
 * launches that exact activity.
 */
package at.sms.android.apps.content.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareUtil {

    /**
     * Share target categories; each maps to its own text resource, and only email also gets a
     * subject.
     */
    private enum AppType {
        twitter, sms, facebook, note, email, other
    }

    private Context context = null;

    /**
     * Supplies the name, artist, group and share URL that fill the share text.
     */
    private ItemDownload item;

    public ShareUtil(Context context, ItemDownload item) {
        this.context = context;
        this.item = item;
    }

    public void showChooser() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        final List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Removes in place; the index steps back after each removal so the element shifted into
        // slot i is checked too. With [a, x, b] and x excluded, i=1 removes x and drops to 0, then
        // rises to 1 and checks b.
        for (int i = 0; i < infos.size(); i++) {
            if (isExcluded(infos.get(i).activityInfo.packageName)) {
                infos.remove(i--);
            }
        }

        // The adapter sorts infos in place, so the list indexed in onClick below is in the same
        // order as the dialog rows.
        ApplicationsAdapter ad = new ApplicationsAdapter(context, infos);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.share_title);
        builder.setAdapter(ad, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Here item is the tapped row position and hides the item field; formatString
                // still reads the field.
                ResolveInfo info = infos.get(item);

                String pack = info.activityInfo.packageName;
                String act = info.activityInfo.name;
                AppType type = getType(pack);

                Intent intent = new Intent();
                // Naming the component sends the intent straight to the chosen activity instead of
                // opening the system chooser again.
                intent.setComponent(new ComponentName(pack, act));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(type));
                intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(type));

                context.startActivity(intent);

                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Check if apps should be excluded from the list of apps that can be shared
     * to.
     */
    private boolean isExcluded(String packageName) {
        // The resource array is reloaded on every call, once per queried activity.
        String[] names = context.getResources().getStringArray(R.array.excluded_packages);

        return contains(names, packageName);
    }

    /**
     * Checks the twitter, sms, facebook, note and email lists in that order and returns the first
     * match, so a package listed twice gets the earlier type; unlisted packages become other.
     */
    private AppType getType(String packageName) {
        AppType type;
        String[] names = context.getResources().getStringArray(R.array.share_twitter_packages);

        if (contains(names, packageName)) {
            type = AppType.twitter;
        } else {
            names = context.getResources().getStringArray(R.array.share_sms_packages);
            if (contains(names, packageName)) {
                type = AppType.sms;
            } else {
                names = context.getResources().getStringArray(R.array.share_facebook_packages);
                if (contains(names, packageName)) {
                    type = AppType.facebook;
                } else {
                    names = context.getResources().getStringArray(R.array.share_note_packages);
                    if (contains(names, packageName)) {
                        type = AppType.note;
                    } else {
                        names = context.getResources()
                                .getStringArray(R.array.share_email_packages);
                        if (contains(names, packageName)) {
                            type = AppType.email;
                        } else {
                            type = AppType.other;
                        }
                    }
                }
            }
        }
        return type;
    }

    /**
     * A null array gives false; TextUtils.equals also treats two nulls as equal.
     */
    private boolean contains(String[] array, String val) {
        if (array != null) {
            for (String s : array) {
                if (TextUtils.equals(s, val)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getTextResourceIdFor(AppType type) {
        int resId;
        switch (type) {
        case twitter:
            resId = R.string.share_text_twitter;
            break;
        case sms:
            resId = R.string.share_text_sms;
            break;
        case facebook:
            resId = R.string.share_text_facebook;
            break;
        case note:
            resId = R.string.share_text_note;
            break;
        case email:
            resId = R.string.share_text_email;
            break;
        case other:
        default:
            resId = R.string.share_text_other;
            break;
        }
        return resId;
    }

    private String getString(AppType type) {
        int resId = getTextResourceIdFor(type);
        return formatString(resId);
    }

    /**
     * The resource receives four format arguments in this order: redirect URL, group name, display
     * name, share link. With artist A and name B the name becomes "A - B"; without an artist it
     * stays B. The group stays empty when no ProductGroup is found.
     */
    private String formatString(int resId) {
        String baseUrl = App.getPreferences().getRedirectUrl();
        String group = "";
        String name = item.getName();
        String page = LinkUtil.getLink(0,
                item.getShareUrl());

        if (item.getArtist() != null) {
            name = item.getArtist() + " - " + name;
        }

        ProductGroup pg = ProductGroup.query(context, item.getGroupId());
        if (pg != null) {
            group = pg.getName();
        }

        return context.getString(resId, baseUrl, group, name, page);
    }

    /**
     * Only email gets a subject, built with the same four arguments; every other type gets an
     * empty subject.
     */
    private String getSubject(AppType type) {
        String s;
        switch (type) {
        case email:
            s = formatString(R.string.share_text_email_subject);
            break;
        default:
            s = "";
        }
        return s;
    }


    /**
     * Keeps the caller's list by reference rather than copying it, which is what lets click
     * positions match the rows.
     */
    class ApplicationsAdapter extends BaseAdapter {
        private List<ResolveInfo> infos = null;
        private Context context = null;
        private PackageManager pm = null;

        public ApplicationsAdapter(Context context, List<ResolveInfo> infos) {
            this.context = context;
            this.infos = infos;

            pm = context.getPackageManager();

            // Compares lowercased labels; a null entry or null label compares equal to anything,
            // so such entries get no defined place.
            Collections.sort(this.infos, new Comparator<ResolveInfo>() {
                public int compare(ResolveInfo info1, ResolveInfo info2) {
                    int result = 0;
                    if (info1 != null && info2 != null) {
                        CharSequence label1 = info1.loadLabel(pm);
                        CharSequence label2 = info2.loadLabel(pm);

                        if (label1 != null && label2 != null) {
                            result = label1.toString().toLowerCase()
                                    .compareTo(label2.toString().toLowerCase());
                        }
                    }

                    return result;
                }
            });
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id since rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is supplied and inflates only otherwise; icon and
            // label are reloaded from the package manager on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.chooser_list_item_view, parent, false);
            }

            ResolveInfo info = infos.get(position);

            ImageView ci = (ImageView) convertView.findViewById(R.id.icon);
            ci.setImageDrawable(info.loadIcon(pm));

            TextView tv = (TextView) convertView.findViewById(R.id.name);
            tv.setText(info.loadLabel(pm));

            return convertView;
        }
    }
}
