package com.evvalor.utilities;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Strings {
    public static final String EMPTY = "";

    /**
     * Shortens text to at most maxChars characters, the ellipsis counting as one, cutting at the
     * end, middle or start. Text must not be null. Shorter text is returned unchanged.
     */
    public static String ellipsize(String text, int maxChars, TextUtils.TruncateAt truncateAt) {
        // Anything below the ellipsis length would leave no room for it, so it is rejected.
        if (maxChars < ELLIPSIZE.length()) {
            throw new IllegalArgumentException(String.format("Cannot truncate to less than ellipsis size (%d)", ELLIPSIZE.length()));
        }

        String ellipsized = text;

        if (ellipsized.length() > maxChars) {
            switch (truncateAt) {
                case END:
                    // Example: maxChars 10 keeps the first 9 characters, then the ellipsis.
                    int substrEnd = maxChars - ELLIPSIZE.length();
                    ellipsized = ellipsized.substring(0, substrEnd) + ELLIPSIZE;
                    break;

                case MARQUEE:
                    // Not supported
                    throw new IllegalStateException("Cannot marquee a String");

                case MIDDLE:
                    // Example: 20 characters, maxChars 10: middle 5, prefixEnd 4, suffix from
                    // index 15, giving 4 + 1 + 5 = 10 characters.
                    int middle = maxChars / 2;
                    double ellipsizeStart = Math.ceil(ELLIPSIZE.length() / 2.0f);
                    int prefixEnd = Math.max(0, middle - (int) Math.round(ellipsizeStart));
                    int suffixStart = ellipsized.length() - middle;
                    ellipsized = ellipsized.substring(0, prefixEnd) + ELLIPSIZE + ellipsized.substring(suffixStart, ellipsized.length());
                    break;

                case START:
                    // Example: 20 characters, maxChars 10: substrEnd 11, keeping the last 9
                    // characters after the ellipsis.
                    substrEnd = ellipsized.length() - (maxChars - ELLIPSIZE.length());
                    ellipsized = ELLIPSIZE + ellipsized.substring(substrEnd, ellipsized.length());
                    break;
            }
        }

        return ellipsized;
    }

    private static final String ELLIPSIZE = "\u2026"; // Actual ellipsis character

    public static String safeSubstring(String text, int start, int end) {
        return text != null && end <= text.length() ? text.substring(start, end) : EMPTY;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * trim() drops every character up to U+0020, so tabs and newlines also count as whitespace.
     */
    public static boolean isNullOrWhitespace(String text) {
        return text == null || (text.trim().isEmpty());
    }

    public static boolean safeStartsWith(String text, String startsWith) {
        // A whitespace-only prefix gives false, not true.
        return (!isNullOrWhitespace(text) && !isNullOrWhitespace(startsWith)) && text.startsWith(startsWith);
    }

    /**
     * Whitespace-only strings are kept. Returns a new list, and the input must not be null.
     */
    public static List<String> removeEmptyOrNull(List<String> collection) {
        List<String> nonEmptyList = new ArrayList<String>();
        for (String s : collection) {
            if (s != null && !s.isEmpty()) {
                nonEmptyList.add(s);
            }
        }
        return nonEmptyList;
    }

    public static String joinNonEmpty(String delimiter, String... strings) {
        return joinNonEmpty(delimiter, Arrays.asList(strings));
    }


    /**
     * Joins a list of strings together using the given delimiting string.
     * Any null or empty strings will be skipped.
     *
     * @return the joined string or an empty string.
     */
    public static String joinNonEmpty(String delimiter, List<String> collection) {
        return TextUtils.join(delimiter, removeEmptyOrNull(collection));
    }

    /**
     * The array is sized up front so toArray fills it rather than allocating another.
     */
    public static String[] makeArray(Collection<String> coll) {
        return coll.toArray(new String[coll.size()]);
    }

    public static String getDefaultIfNull(String text, String defaultValue) {
        return text != null ? text : defaultValue;
    }

    public static String getEmptyIfNull(String text) {
        return text != null ? text : Strings.EMPTY;
    }

    /**
     * Whitespace-only text also becomes null, unlike getEmptyIfNull.
     */
    public static String getNullIfEmpty(String text) {
        return (isNullOrWhitespace(text)) ? null : text;
    }

    /**
     * This converts HTML-encoded text (i.e. "&lt;b&gt;bold&lt;/b&gt;") into its non-encoded format (i.e. "<b>bold</b>").
     *
     * @param sourceText The source text to convert.
     * @return Non-HTML-encoded format of the input text.
     */
    public static String safeFromHtml(String sourceText) {
        // Null input yields "". Tags are dropped and entities decoded, giving plain text.
        return Html.fromHtml(getEmptyIfNull(sourceText)).toString();
    }

    /**
     * This method converts HTML-encoded text (i.e. "&amp;gt;") into its non-encoded format (i.e. ">"). This works like {@link #safeFromHtml(String)}, except that it also handles the case where
     * the input text has been run through an HTML encoder twice.
     *
     * @param doubleEncodedText The text that may require two passes through an HTML text encoder.
     * @see #safeFromHtml(String) Use this when the input text is likely to have been run through
     * an HTML encoder once.
     */
    public static String safeFromCloudHtml(String doubleEncodedText) {
        // Undo the extra encoding of "&" before decoding the remaining entities.
        return Html.fromHtml(getEmptyIfNull(doubleEncodedText).replace("&amp;", "&")).toString();
    }

    /**
     * Checks if a collection contains a certain string, ignoring case. This method handles
     * null values for either argument.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String myStringValue) {
        if (collection != null) {
            // Avoid NullPointerExceptions
            if (myStringValue != null) {
                for (String value : collection) {
                    if (value.equalsIgnoreCase(myStringValue)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses the default locale's case rules.
     */
    public static String lowercase(String mixedCase) {
        return mixedCase == null ? null : mixedCase.toLowerCase();
    }

    /**
     * Compare two String instances using TextUtils equals()
     * after converting them to lowercase
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        // Two nulls compare equal, and null never equals a non-null string.
        return TextUtils.equals(lowercase(first), lowercase(second));
    }

    /**
     * Returns the index of the first match, or -1 when nothing matches or either argument is null.
     */
    public static int findIgnoreCase(List<String> list, String str) {
        if (list != null && str != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equalsIgnoreCase(str)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Builds a new list; the input list is left unchanged.
     */
    public static ArrayList<String> replaceInEach(List<String> list, String replaceMe, String withThis) {
        ArrayList<String> result = new ArrayList<String>();
        for (String item : list) {
            result.add(item.replace(replaceMe, withThis));
        }

        return result;
    }

    /**
     * Checks if the given string contains (case-sensitive) any of the inner strings.
     */
    public static boolean containsAny(String str, String... possibleMatches) {
        // An empty match string always matches, and no matches at all gives false.
        if (str != null) {
            for (String match : possibleMatches) {
                if (str.contains(match)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static CharSequence getColoredText(String inner, int color) {
        return getSpanned(inner, new ForegroundColorSpan(color));
    }

    public static CharSequence getSpanned(CharSequence charSequence, CharacterStyle span) {
        Spannable spannable = new SpannableString(charSequence);
        // The span covers the whole text. Exclusive-exclusive means text later inserted at either
        // edge is not styled.
        spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
