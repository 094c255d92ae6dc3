package com.mivorio.dev842139.app994893;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Prepares the URIs that the web sections hand to other apps. */
public class IntentBuilder {

    /** The code gives the number no meaning that can be read off it, so the URI goes out as it is. */
    public static Uri annotate(Uri uri, int code) {
        return uri;
    }

    /** The data of an intent: URI, the URI that another app is to open. */
    public static Uri convert(Uri uri) throws URISyntaxException {
        // Keeps only the data of the intent: URI. A malformed URI throws URISyntaxException from
        // parseUri.
        return Uri.parse(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getDataString());
    }
}
