package util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Patterns;

import com.lorsatix.mthink.khu.R;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Formats times, counts, sizes, names and texts for display, and builds URLs' query parts. */
public class StringFormatter {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /** A "#tag" after a line start or white space; group 2 is the tag without its '#'. */
    public static final java.util.regex.Pattern HASH_TAG = java.util.regex.Pattern.compile("(^|\\s)#([^\\s#<]+)");

    /** The time of day, in the device's 12 or 24 hour format. */
    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    /** The date with its weekday; the year only when it is not now's year. */
    public static String formatDate(Context context, long time, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(time);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        flags |= calendar.get(Calendar.YEAR) == year ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, time, flags);
    }

    public static String formatDateTime(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time)) + " " + formatTime(context, time);
    }

    public static String formatDateTime(Context context, Date date) {
        return formatDateTime(context, date.getTime());
    }

    /**
     * How long before now the time was: under a minute "just now", under an hour the minutes,
     * the same day the time of day, else the date.
     */
    public static String formatRelativeTime(Context context, long time, long now) {
        long diff = now - time;
        if (diff < MINUTE)
            return context.getString(R.string.time_just_now);
        if (diff < HOUR)
            return context.getString(R.string.time_minutes_ago, (int) (diff / MINUTE));
        Calendar calendar = Calendar.getInstance();
        if (toDayKey(calendar, time) == toDayKey(calendar, now))
            return formatTime(context, time);
        return formatDate(context, time, now);
    }

    /** Relative to the current time, or the full date and time. */
    public static String formatRelativeTime(Context context, long time, boolean relative) {
        return relative ? formatRelativeTime(context, time, System.currentTimeMillis()) : formatDateTime(context, time);
    }

    /** The time left: minutes under an hour, hours under a day, else days; "ended" when none is left. */
    public static String formatRemainingTime(Context context, long remaining) {
        if (remaining <= 0)
            return context.getString(R.string.time_remaining_ended);
        if (remaining < HOUR)
            return context.getString(R.string.time_remaining_minutes, (int) Math.max(1, remaining / MINUTE));
        if (remaining < DAY)
            return context.getString(R.string.time_remaining_hours, (int) (remaining / HOUR));
        return context.getString(R.string.time_remaining_days, (int) (remaining / DAY));
    }

    /** One number per calendar day, equal for two times on the same day. */
    public static long toDayKey(Calendar calendar, long time) {
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** A badge or reader count; more than 999 is "999+". */
    public static String formatCount(int count) {
        return count > 999 ? "999+" : String.valueOf(count);
    }

    public static String formatFileSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /** "name (detail)", or the one part that is given. */
    public static String formatName(String name, String detail) {
        if (TextUtils.isEmpty(detail))
            return name != null ? name : "";
        if (TextUtils.isEmpty(name))
            return detail;
        return name + " (" + detail + ")";
    }

    /** The text on one line: runs of white space become one space. */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    /** Plain text as HTML: escaped, line breaks kept, web addresses and #tags as links. */
    public static String toHtml(String text) {
        String html = TextUtils.htmlEncode(text);
        html = html.replaceAll("(https?://[^\\s<]+)", "<a href=\"$1\">$1</a>");
        html = HASH_TAG.matcher(html).replaceAll("$1<a href=\"thing:hash/$2\">#$2</a>");
        return html.replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    /** "&" when the URL already has a query, else "?". */
    public static String getQuerySeparator(String url) {
        return url.indexOf('?') >= 0 ? "&" : "?";
    }

    public static String getQueryParameter(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    /** The text with each occurrence of the query marked, ignoring case. */
    public static CharSequence highlight(String query, String text) {
        if (text == null)
            return "";
        SpannableString result = new SpannableString(text);
        if (TextUtils.isEmpty(query))
            return result;
        String lower = text.toLowerCase();
        String q = query.toLowerCase();
        for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length()))
            result.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + q.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /** At most max characters of the text around the first match, cut ends marked "…", highlighted. */
    public static CharSequence highlightSnippet(String query, String text, int max) {
        if (text == null || text.length() <= max)
            return highlight(query, text);
        int match = TextUtils.isEmpty(query) ? -1 : text.toLowerCase().indexOf(query.toLowerCase());
        int start = Math.max(0, Math.min(match - max / 4, text.length() - max));
        int end = start + max;
        String snippet = (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "");
        return highlight(query, snippet);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A new random key. */
    public static String generateKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Limits a field to a number of bytes in a charset. */
    public static class MaxLengthFilter implements InputFilter {

        private final int maxBytes;
        private final String charset;

        public MaxLengthFilter(int maxBytes, String charset) {
            this.maxBytes = maxBytes;
            this.charset = charset;
        }

        private int byteCount(CharSequence text) {
            try {
                return text.toString().getBytes(charset).length;
            } catch (UnsupportedEncodingException e) {
                return text.length();
            }
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int room = maxBytes - byteCount(dest.subSequence(0, dstart)) - byteCount(dest.subSequence(dend, dest.length()));
            int keep = start;
            while (keep < end && byteCount(source.subSequence(start, keep + 1)) <= room)
                keep++;
            return keep == end ? null : source.subSequence(start, keep);
        }
    }

    /** Finds a query in a name, where a Hangul initial consonant in the query stands for any syllable that begins with it. */
    public static class ContactMatcher {

        private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

        private static boolean matches(char t, char q) {
            if (t == q)
                return true;
            return t >= 0xAC00 && t <= 0xD7A3 && INITIALS.indexOf(q) >= 0 && INITIALS.charAt((t - 0xAC00) / 588) == q;
        }

        public static boolean match(String text, String query) {
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query))
                return false;
            for (int i = 0; i + query.length() <= text.length(); i++) {
                int j = 0;
                while (j < query.length() && matches(text.charAt(i + j), query.charAt(j)))
                    j++;
                if (j == query.length())
                    return true;
            }
            return false;
        }
    }
}
