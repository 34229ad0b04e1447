package com.evvalor.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaHelpers {

    /**
     * Returns a retriever already bound to filePath, or null when the file is missing or empty, or
     * when setDataSource throws. On a non-null result the caller owns the retriever and must
     * release it.
     */
    public static MediaMetadataRetriever getMetaDataRetriever(final String filePath) {
        if (fileExists(filePath)) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                return retriever;
            } catch (final RuntimeException e) {
                // The retriever failed to bind, so it is freed here because no caller will ever
                // see it.
                try {
                    retriever.release();
                } catch (final IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Non-null only for files with a video track. A retriever for any other readable file is
     * released before returning null.
     */
    public static MediaMetadataRetriever getVideoMetaDataRetriever(final String filePath) {
        final MediaMetadataRetriever retriever = getMetaDataRetriever(filePath);
        if (retriever != null) {
            // A null value for this key means the file has no video track.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null) {
                return retriever;
            } else {
                try {
                    retriever.release();
                } catch (final IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Non-null only for files with an audio track. The caller must release the result.
     */
    public static MediaMetadataRetriever getAudioMetaDataRetriever(final String filePath) {
        final MediaMetadataRetriever retriever = getMetaDataRetriever(filePath);
        if (retriever != null) {
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null) {
                return retriever;
            } else {
                try {
                    retriever.release();
                } catch (final IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * True only when an audio track is present. The probe retriever is always released before
     * returning.
     */
    public static boolean isValidAudioFile(final String filePath) {
        final MediaMetadataRetriever retriever = getAudioMetaDataRetriever(filePath);
        if (retriever != null) {
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * A file that does not exist reports length 0, so both missing and zero-byte files count as
     * absent.
     */
    public static boolean fileExists(final String filePath) {
        return filePath != null && new File(filePath).length() > 0;
    }

    public static boolean isValidVideoFile(final String filePath) {
        final MediaMetadataRetriever retriever = getVideoMetaDataRetriever(filePath);
        if (retriever != null) {
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Gives "widthxheight", for example "1920x1080", or "" when the file is not readable video.
     */
    public static String getMediaResolution(final String filePath) {
        final MediaStats stats = getMediaStats(filePath);
        return stats != null ? stats.width + "x" + stats.height : "";
    }

    /**
     * Integer.parseInt throws NumberFormatException on a null value. If any of the three keys is
     * missing, as for audio-only media, the result is null rather than a partial MediaStats.
     */
    private static MediaStats getMediaStats(final MediaMetadataRetriever retriever) {
        MediaStats stats = null;
        if (retriever != null) {
            try {
                final String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                final String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                stats = new MediaStats(Integer.parseInt(width), Integer.parseInt(height), Integer.parseInt(duration));
            } catch (final NumberFormatException ignored) {
            }
        }
        return stats;
    }

    /**
     * Passes an empty header map. Any RuntimeException from the data source yields null, and the
     * retriever is released either way.
     */
    public static MediaStats getMediaStatsRemote(final String url) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaStats stats = null;
        try {
            retriever.setDataSource(url, new LinkedHashMap<String, String>());
            stats = getMediaStats(retriever);
        } catch (final RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
        }
        return stats;
    }

    /**
     * Any RuntimeException from setDataSource yields null rather than propagating.
     */
    public static MediaStats getMediaStats(final Context context, final Uri uri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaStats stats = null;
        try {
            retriever.setDataSource(context, uri);
            stats = getMediaStats(retriever);
        } catch (final RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
        }
        return stats;
    }

    /**
     * Only files with a video track produce stats; audio-only files give null.
     */
    public static MediaStats getMediaStats(final String filePath) {
        final MediaMetadataRetriever retriever = MediaHelpers.getVideoMetaDataRetriever(filePath);
        MediaStats stats = null;
        if (retriever != null) {
            try {
                stats = getMediaStats(retriever);
            } finally {
                try {
                    retriever.release();
                } catch (final IOException ignored) {
                }
            }
        }
        return stats;
    }

    /**
     * Unlike the other overloads, failures propagate. A bad uri throws from setDataSource, and a
     * missing duration throws NumberFormatException from parseLong. The retriever is still
     * released.
     */
    public static long getMediaDuration(final Context context, final Uri uri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration;
        try {
            retriever.setDataSource(context, uri);
            final String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(durationStr);
        } finally {
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
        }
        return duration;
    }

    /**
     * Returns milliseconds, or -1 when the file is missing, unreadable, or has no parseable
     * duration.
     */
    public static int getMediaDuration(final String filePath) {
        final MediaMetadataRetriever retriever = getMetaDataRetriever(filePath);
        int duration = -1;
        if (retriever != null) {
            try {
                final String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(durationStr);
            } catch (final NumberFormatException e) {
                XLog.e(MediaHelpers.class, e, "Parsing media duration failed");
            } finally {
                try {
                    retriever.release();
                } catch (final IOException ignored) {
                }
            }
        }
        return duration;
    }

    public static Bitmap getFirstFrame(final String filePath) {
        return getFrameAtTime(filePath, 0);
    }

    /**
     * timelineTime is in milliseconds and becomes microseconds, so 1500 becomes 1500000. Returns
     * null for files without video.
     */
    public static Bitmap getFrameAtTime(final String filePath, final long timelineTime) {
        final MediaMetadataRetriever retriever = MediaHelpers.getVideoMetaDataRetriever(filePath);
        Bitmap frame = null;
        if (retriever != null) {
            XLog.x(MediaHelpers.class, "Has video!");
            // OPTION_CLOSEST takes the frame nearest the time, not only a sync frame.
            frame = retriever.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(timelineTime), MediaMetadataRetriever.OPTION_CLOSEST);
            try {
                retriever.release();
            } catch (final IOException ignored) {
            }
        }
        return frame;
    }

    private static String URI_SCHEME_CONTENT = ContentResolver.SCHEME_CONTENT;

    private static String PUBLIC_DOWNLOADS_URI = "content://downloads/public_downloads";
    // Document provider authorities
    private static String MEDIA_DOCUMENTS_PROVIDER = "com.android.providers.media.documents";
    private static String DOWNLOAD_DOCUMENTS_PROVIDER = "com.android.providers.downloads.documents";
    private static String EXTERNAL_STORAGE_DOCUMENTS_PROVIDER = "com.android.externalstorage.documents";

    // Document types, the part of a document id before the ':'
    private static String DOCUMENT_TYPE_AUDIO = "audio";
    private static String DOCUMENT_TYPE_IMAGE = "image";
    private static String DOCUMENT_TYPE_VIDEO = "video";
    private static String DOCUMENT_TYPE_PRIMARY = "primary";

    /**
     * Resolves the given {@link Uri} to a file path.
     * If uri.getPath() points to an existing file, that path is returned.
     * If the scheme is content:// return the absolute path to the file that the uri is pointing to. Prevents issues
     * with apis that do no support the resolution of file paths from a content uri (i.e. double slash "//" content
     * uris like "content://com.android.providers.media.documents/document/video:480")
     *
     * @return absolute file path to the file that the uri is pointing to or null if it cannot be resolved
     */
    public static String resolveUriToFilePath(final Context context, final Uri uri) {
        XLog.x(MediaHelpers.class, "resolveUriToFilePath - Uri: %s", uri);
        XLog.x(MediaHelpers.class, "uri.getPath() = %s", uri.getPath());

        String filePath = null;

        // Optimization: If the uri is a transformation of the file path, use the path
        if (uri.getPath() != null && new File(uri.getPath()).exists()) {
            XLog.x(MediaHelpers.class, "Using uri.getPath()");
            filePath = uri.getPath();
        } else if (TextUtils.equals(uri.getScheme(), URI_SCHEME_CONTENT)) {
            filePath = MediaHelpers.resolveContentUriToFilePath(context, uri);
        }
        return filePath;
    }

    /**
     * Resolves the media file associated with this content uri
     *
     * @param context a valid context
     * @param uri     the media provider uri
     * @return the file associated with the media provider uri
     */
    public static String resolveContentUriToFilePath(final Context context, Uri uri) {

        String filePath = null;

        // Resolving the media file specified by the uri requires different processing based on the type of document
        // the uri is associated with (e.g. downloads, media or external)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // Documents, specifically media files, can be specified in two ways
            // Example
            // specific media item via long:  /document/768
            // generic media item via header: /document/audio:768
            //
            // Currently only the second example is supported as a content uri
            //
            // String type = The document type within the document provider:
            //                 {primary, audio, image, video}
            //
            // String id = If type = primary, folder paths within the storage volume
            //             else, the id of the media resource (must map to MediaStore column, files, _id)
            String type = null, id = null;

            final String provider = uri.getAuthority();
            final String documentId = DocumentsContract.getDocumentId(uri);

            // Ignore any invalid document id
            if (!Strings.isNullOrWhitespace(documentId)) {

                if (Strings.equalsIgnoreCase(provider, EXTERNAL_STORAGE_DOCUMENTS_PROVIDER)) {
                    // /document/primary:path/to/file/relative/to/External Storage Root (/storage/emulated/0/)
                    final String[] documentIdSplit = documentId.split(":");
                    if (documentIdSplit.length > 1) {
                        type = documentIdSplit[0];
                        id = documentIdSplit[1];

                        // Other storage volumes fall through to the generic DATA query at the end.
                        if (Strings.equalsIgnoreCase(type, DOCUMENT_TYPE_PRIMARY)) {
                            // relative to main external storage (i.e. /storage/emulated/0)
                            return String.format(Locale.US, "%s/%s", Environment.getExternalStorageDirectory(), id);
                        }
                    }
                } else if (Strings.equalsIgnoreCase(provider, DOWNLOAD_DOCUMENTS_PROVIDER)) {
                    // /document/<ID of file in download manager>
                    try {
                        return queryForColumn(context, ContentUris.withAppendedId(Uri.parse(PUBLIC_DOWNLOADS_URI), Long.valueOf(documentId)), MediaStore.MediaColumns.DATA, null, null);
                    } catch (final NumberFormatException ignored) {
                        // Non-numeric ids fall through to the generic DATA query at the end.
                    }
                } else if (Strings.equalsIgnoreCase(provider, MEDIA_DOCUMENTS_PROVIDER)) {
                    // Example for this uri:  /document/<type>:<_ID of track> 
                    // MediaProvider columns: {type:audio | _id:768 | url: /external/file/768}

                    final String[] documentIdSplit = documentId.split(":");
                    if (documentIdSplit.length > 1) {
                        type = documentIdSplit[0];
                        id = documentIdSplit[1];

                        // Unknown types get a null uri and fall through to the generic DATA query
                        // at the end.
                        final Uri contentUri = getUriForDocumentType(type);
                        if (contentUri != null) {
                            // e.g. _id = id
                            // parameterized string to mitigate injection attacks
                            final String selection = MediaStore.MediaColumns._ID + "=?";
                            final String[] selectionArgs = new String[]{id};

                            return queryForColumn(context, contentUri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
                        }
                    }
                }
            }
        }

        // Resolve the content uri to the absolute file path
        filePath = queryForColumn(context, uri, MediaStore.MediaColumns.DATA, null, null);

        return filePath;
    }

    /**
     * Matching is case-insensitive. Any other type, including null, gives null.
     */
    public static Uri getUriForDocumentType(final String type) {
        Uri documentUri = null;
        if (Strings.equalsIgnoreCase(type, DOCUMENT_TYPE_AUDIO)) {
            documentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (Strings.equalsIgnoreCase(type, DOCUMENT_TYPE_IMAGE)) {
            documentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (Strings.equalsIgnoreCase(type, DOCUMENT_TYPE_VIDEO)) {
            documentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return documentUri;
    }

    /**
     * N.B. This should only be called on content uris not file uris. Use {@link #resolveUriToFilePath} as it
     * will intelligently choose the path to avoid errors in some apis
     */
    public static String queryForColumn(final Context context, final Uri contentUri, final String column, final String selection, final String[] selectionArgs) {
        String columnValue = null;

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(contentUri, new String[]{column}, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int idIdx = cursor.getColumnIndexOrThrow(column);
                columnValue = cursor.getString(idIdx);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return columnValue;
    }

    /**
     * Returns false when either uri is null, or when opening or copying throws
     * FileNotFoundException or IOException.
     */
    public static boolean copyUriToUri(final Context context, Uri sourceUri, Uri destUri) {
        boolean result = false;
        if (sourceUri != null && destUri != null) {
            try {
                InputStream localRecording = null;
                OutputStream remoteStream = null;
                try {
                    localRecording = context.getContentResolver().openInputStream(sourceUri);
                    remoteStream = context.getContentResolver().openOutputStream(destUri);

                    IO.copyStream(localRecording, remoteStream);
                } finally {
                    IO.closeQuietly(localRecording);
                    IO.closeQuietly(remoteStream);
                }

                result = true;
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * width and height are in pixels, and duration is in milliseconds as reported by
     * METADATA_KEY_DURATION.
     */
    public static class MediaStats {
        public int width;
        public int height;
        public int duration;

        public MediaStats(final int width, final int height, final int duration) {
            this.width = width;
            this.height = height;
            this.duration = duration;
        }
    }
}
