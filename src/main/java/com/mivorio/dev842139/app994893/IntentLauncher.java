package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what a link asks for. */
public class IntentLauncher {

    /** Opens mivorio://SectionName/page: the section, with the page as its NAVIGATION_PAGE. */
    public static boolean openAppUri(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
            intent.putExtra("com.mivorio.dev842139.app994893.NAVIGATION_PAGE", uri.getPath());
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void launchUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** An sms: or smsto: link opens a new message to its number. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only smsto opens a message through SENDTO; sms and any other scheme use VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
