package com.evvalor.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

public class Intents {

    /**
     * @return the display name of a content uri, else the uri's last path segment, else the whole
     * uri; never null.
     */
    public static String findName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                name = MediaHelpers.queryForColumn(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
            } catch (RuntimeException e) {
                XLog.e(Intents.class, e, "Can't query the name of %s", uri);
            }
        }
        if (Strings.isNullOrWhitespace(name)) {
            name = uri.getLastPathSegment();
        }
        return name != null ? name : uri.toString();
    }

    /**
     * @return the intent's EXTRA_TITLE, else its EXTRA_SUBJECT, else the name of its data or
     * single EXTRA_STREAM uri, else null.
     */
    public static String findTitle(Context context, Intent intent) {
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        }
        if (title == null) {
            Uri uri = intent.getData();
            Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
            if (uri == null && stream instanceof Uri) {
                uri = (Uri) stream;
            }
            title = uri != null ? findName(context, uri) : null;
        }
        return title;
    }
}
