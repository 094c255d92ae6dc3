package com.mivorio.dev842139.app994893;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells the kinds of link apart and writes them for display. */
public class UriHelper {
    static final String APP_SCHEME = "mivorio";
    private static final int DISPLAY_LENGTH = 60;

    /** A link to one of the app's own sections: mivorio://SectionName/page. */
    public static boolean isInternalLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        // Decoding is only for display, e.g. "a%20b" shows as "a b"; the decoded text is not a
        // loadable uri.
        return Uri.decode(uri.toString());
    }

    /** Keeps only the digits and dial characters of a tel: number. */
    public static Uri normalizeTelUri(Uri uri) {
        // e.g. "(555) 123-4567" becomes tel:5551234567.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // A relative uri has a null scheme and gives false.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    public static String formatForDisplay(String text) {
        // A longer text keeps DISPLAY_LENGTH - 1 characters plus the ellipsis, e.g. 80 characters
        // become 59 plus "…", 60 in all.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}
