package com.evvalor.utilities;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Resolves a YouTube link to a playable stream URL plus title, thumbnail, length and keywords,
 * using the query-string response of the get_video_info service.
 */
public class YouTube {

	private static final String STREAM_MAP_KEY = "url_encoded_fmt_stream_map";

	private static final String FORMAT_LIST_KEY = "fmt_list";

	public static final int THREEGPP_LOW_QUALITY = 13;

	public static final int THREEGPP_MEDIUM_QUALITY = 17;

	public static final int MP4_HIGH_QUALITY = 22;
	public static final int MP4_SUPER_HIGH_QUALITY = 37;

	/** Standard MP4 format */
	public static final int MP4_NORMAL_QUALITY = 18;

	private static final String YOUTUBE_VIDEO_INFORMATION_URL = "https://www.youtube.com/get_video_info?&video_id=";

	private static final String[] YOUTUBE_URL_SCHEMES = { "youtube.com", "youtu.be" };

	/**
	 * Supported format IDs, ordered from lowest to highest quality.
	 */
	private static final int[] SUPPORTED_VIDEO_FORMATS = { THREEGPP_LOW_QUALITY, THREEGPP_MEDIUM_QUALITY, MP4_NORMAL_QUALITY,
			MP4_HIGH_QUALITY, MP4_SUPER_HIGH_QUALITY };

	/**
	 * Get a set of YouTube information for a link to YouTube
	 * 
	 * @param videoUrl
	 * @return A YouTube information bundle created from the url provided or null
	 *         if no info bundle could be created.
	 */
	public static YouTubeBundle getBundleForVideoLink(String videoUrl) {
		// Defaults to format 18 with fallback, so a video without 18 drops to 17 and then 13.
		return getBundleForVideoLink(videoUrl, MP4_NORMAL_QUALITY, true);
	}

	/**
	 * Get a set of YouTube information for a link to YouTube
	 * 
	 * @param videoUrl
	 * @param desiredQuality
	 * @param fallbackToLowerQuality
	 * @return A YouTube information bundle created from the url provided or null
	 *         if no info bundle could be created.
	 */
	public static YouTubeBundle getBundleForVideoLink(String videoUrl, int desiredQuality, boolean fallbackToLowerQuality) {
		// Takes the "v" query parameter, else the last path segment, so both watch?v= links and
		// short links give an id.
		String videoId = getVideoIdFromYouTubeLink(videoUrl);
		Map<String, String> videoMetadata = getMetadataMapForVideoId(videoId);
		if (videoMetadata == null) {
			return null;
		}

		try {
			YouTubeBundle youtubeBundle = new YouTubeBundle();
			youtubeBundle.contentUrl = getContentUrlFromMetadata(videoMetadata, desiredQuality, fallbackToLowerQuality);

			// Throwing here sends a missing stream URL into the same catch as the parse failures,
			// so the method logs and returns null.
			if (youtubeBundle.contentUrl == null) {
				throw new NullPointerException();
			}

			youtubeBundle.title = htmlDecodeString(videoMetadata.get("title"));
			youtubeBundle.thumbnailUrl = videoMetadata.get("thumbnail_url");
			try {
				// A missing length_seconds becomes "", which parseLong rejects, so absent or
				// non-numeric lengths give 0 rather than failing the bundle.
				youtubeBundle.length = Long.parseLong(Strings.getEmptyIfNull(videoMetadata.get("length_seconds")));
			} catch (NumberFormatException e) {
				youtubeBundle.length = 0;
			}
			youtubeBundle.keywords = getArrayFromCommaDelimitedString(videoMetadata.get("keywords"));

			return youtubeBundle;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Do the hosts match? Any combination of youtube.com, youtu.be, etc.
	 * 
	 * @param uri
	 * @return True if they match, false if not.
	 */
	public static boolean hostMatchesYouTube(Uri uri) {
		return uri != null ? Strings.containsAny(uri.getHost(), YOUTUBE_URL_SCHEMES) : false;
	}

	/**
	 * Given a string containing comma delimited values, create an ArrayList of
	 * those values.
	 */
	private static ArrayList<String> getArrayFromCommaDelimitedString(String stringWithCommas) {
		ArrayList<String> stringList = new ArrayList<String>();
		// Null or blank input gives an empty list, never null.
		if (Strings.isNullOrWhitespace(stringWithCommas)) {
			return stringList;
		}

		// Entries are not trimmed, and String.split drops only trailing empties: "a,,b," gives
		// ["a", "", "b"].
		stringList.addAll(Arrays.asList(stringWithCommas.split(",")));

		return stringList;
	}

	/**
	 * HTML entity decode a string.
	 * 
	 * @param string
	 * @return The HTML-decoded string.
	 */
	private static String htmlDecodeString(String string) {
		// '+' is form-encoded space and is replaced before entity decoding: "Fun+&amp;+Games"
		// gives "Fun & Games".
		return Html.fromHtml(Strings.getEmptyIfNull(string).replace('+', ' ')).toString();
	}

	/**
	 * Get a content URL from a metadata map. Return null if building the URL
	 * failed.
	 */
	private static String getContentUrlFromMetadata(Map<String, String> videoMetadata, int desiredQuality,
			boolean fallbackToLowerQuality) {
		String streamMap = videoMetadata.get(STREAM_MAP_KEY);

		if (streamMap == null) {
			return null;
		}

		// The position of a format in this list is used as the index into the stream map entries,
		// so both must list formats in the same order.
		ArrayList<Format> supportedFormats = getSupportedVideoFormats(videoMetadata);
		Format desiredFormat = new Format(desiredQuality);

		return getClosestVideoStreamMatch(desiredFormat, fallbackToLowerQuality, supportedFormats, streamMap.split(","));
	}

	/**
	 * Get the YouTube video's id.
	 * 
	 * @param youTubeUrl
	 */
	private static String getVideoIdFromYouTubeLink(String youTubeUrl) {
		Uri uri = Uri.parse(youTubeUrl);

		String videoId = null;
		if (uri != null) {
			videoId = uri.getQueryParameter("v");
			if (videoId == null) {
				videoId = uri.getLastPathSegment();
			}
		}
		return videoId;
	}

	/**
	 * Given list of Format objects and a list of raw VideoStream objects
	 * (exclusively for media supported by Android), find the closest available
	 * match without going over.
	 */
	private static String getClosestVideoStreamMatch(Format desiredFormat, boolean fallbackToLowerQuality,
			ArrayList<Format> supportedFormats, String[] streamStrings) {
		ArrayList<VideoStream> videoStreams = new ArrayList<VideoStream>();
		for (String streamString : streamStrings) {
			videoStreams.add(new VideoStream(streamString));
		}

		// Without fallback only the exact requested format is returned, otherwise null.
		if (!fallbackToLowerQuality) {
			int correspondingIndex = supportedFormats.indexOf(desiredFormat);
			if (correspondingIndex >= 0) {
				return videoStreams.get(correspondingIndex).getUrl();
			} else {
				return null;
			}
		} else {
			// Steps down SUPPORTED_VIDEO_FORMATS until the video lists the format. Stops when the
			// id no longer changes, at the lowest entry or an id not in the table. Desired 37 on a
			// video listing 18 and 17 goes 37, 22, 18.
			while (true) {
				if (supportedFormats.contains(desiredFormat)) {
					break;
				} else {
					int oldId = desiredFormat.getId();
					int newId = getNextFallbackFormatId(oldId);
					if (oldId == newId) {
						break;
					} else {
						desiredFormat = new Format(newId);
					}
				}
			}

			// If no fallback was listed, indexOf gives -1 and null is returned.
			int correspondingIndex = supportedFormats.indexOf(desiredFormat);
			if (correspondingIndex >= 0) {
				return videoStreams.get(correspondingIndex).getUrl();
			} else {
				return null;
			}
		}
	}

	/**
	 * Retrieve a list of formats supported by the video represented by the
	 * passed in videoMetadata.
	 * 
	 * @param videoMetadata
	 *            Metadata returned by YouTube for this video (array of
	 *            non-encoded format ids separated by commas then encoded)
	 * @return A list of supported formats.
	 */
	private static ArrayList<Format> getSupportedVideoFormats(Map<String, String> videoMetadata) {
		// Decode the format string.
		String formatListMapString = Uri.decode(videoMetadata.get(FORMAT_LIST_KEY));
		ArrayList<Format> supportedFormats = new ArrayList<Format>();

		if (formatListMapString != null) {
			String[] formatStrings = formatListMapString.split(",");
			for (String formatString : formatStrings) {
				// Entries look like "22/..."; only the text before the first '/' is kept as the
				// id.
				supportedFormats.add(new Format(formatString));
			}
		}

		return supportedFormats;
	}

	/**
	 * Get a map of metadata for the youtube video specified by videoId.
	 * 
	 * @param videoId
	 *            A non-null, non-empty id of a YouTube video.
	 * @return A map of metadata about the video specified by videoId, or null
	 *         if the lookup failed.
	 */
	private static Map<String, String> getMetadataMapForVideoId(String videoId) {
		HttpURLConnection httpUrlConnection = null;
		try {
			URL url = new URL(YOUTUBE_VIDEO_INFORMATION_URL + videoId);
			httpUrlConnection = (HttpURLConnection) url.openConnection();

			// The inner catch covers reading the body, the outer one URL creation and
			// openConnection; both log and return null.
			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				IO.copyStream(httpUrlConnection.getInputStream(), byteArrayOutputStream);

				// The body is decoded as UTF-8 and parsed as a query string into the metadata map.
				return Urls.getMapFromQueryString(byteArrayOutputStream.toString("UTF-8"));
			} catch (IOException e) {
				XLog.e(YouTube.class, e, "Failed looking up info for %s", YOUTUBE_VIDEO_INFORMATION_URL + videoId);
				return null;
			}
		} catch (IOException e) {
			XLog.e(YouTube.class, e, "Failed looking up info for %s", YOUTUBE_VIDEO_INFORMATION_URL + videoId);
			return null;
		} finally {
			// Runs on success and on both failure paths, so the connection is always released.
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
	}

	/**
	 * Given an original video quality format, find the format to use if this
	 * format is not supported by a piece of media.
	 * 
	 * @param oldId
	 *            An ID that originally is not mapped to any URLs (not
	 *            supported).
	 * @return The next lower supported format ID, or the input id if no lower
	 *         fallback exists.
	 */
	private static int getNextFallbackFormatId(int oldId) {
		// Returns the entry just before oldId in SUPPORTED_VIDEO_FORMATS. The lowest entry or an
		// unknown id comes back unchanged, which ends the caller's loop: 18 gives 17, 13 gives 13.
		int newId = oldId;
		for (int i = SUPPORTED_VIDEO_FORMATS.length - 1; i >= 0; i--) {
			if (oldId == SUPPORTED_VIDEO_FORMATS[i] && i > 0) {
				newId = SUPPORTED_VIDEO_FORMATS[i - 1];
			}
		}
		return newId;
	}

	/**
	 * Represents a bundle of data provided by YouTube's service about a video.
	 */
	public static class YouTubeBundle {
		public String contentUrl;
		public String title;
		public String thumbnailUrl;
		public long length;
		public ArrayList<String> keywords;
		public Map<String, String> metadata;
	}

	/**
	 * Represents a YouTube format.
	 */
	private static class Format {
		private int mId;

		public Format(String str) {
			String idString = str.split("/")[0];
			mId = Integer.parseInt(idString);
		}

		public Format(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}

		/**
		 * Compares by id only, which lets contains and indexOf match a requested id against parsed
		 * fmt_list entries.
		 */
		@Override
		public boolean equals(Object anotherFormat) {
			if (!(anotherFormat instanceof Format)) {
				return false;
			}

			return ((Format) anotherFormat).mId == this.mId ? true : false;
		}
	}

	/**
	 * Represents a YouTube video stream.
	 */
	private static class VideoStream {
		private String mUrl;

		public VideoStream(String str) {
			Map<String, String> map = Urls.getMapFromQueryString(str);
			// The stream URL is the "url" value with the "sig" value appended as the signature
			// parameter.
			mUrl = String.format("%s&signature=%s", map.get("url"), map.get("sig"));
		}

		public String getUrl() {
			return mUrl;
		}
	}
}
