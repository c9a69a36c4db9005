/*
 * Turns a whole subtitle file into a list of cues: parseCues walks the lines, and each line
 * matching the timing pattern opens a cue whose text is the following non-blank lines.
 * parseTimestamp converts the captured time parts to milliseconds, the caller's offset shifts both
 * ends, and the finished list is sorted by start time.
 */
package app.lanreza;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/** Parses WebVTT and SRT subtitles into cues sorted by start time. */
public abstract class SubtitleParser {
    /**
     * Matches a timing line such as 00:01:02.500 --> 00:01:04,000 at the start of the line; hours
     * are optional, and either a dot or a comma may separate the milliseconds.
     */
    public static final Regex TIMESTAMP_PATTERN = new Regex("^\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})\\s+-->\\s+(?:(\\d+):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})");
    public static final Regex TAG_PATTERN = new Regex("<[^>]*>");

    /**
     * Example: hours "", minutes "1", seconds "2" and ms "500" give (2 + 60) * 1000 + 500 = 62500;
     * an empty hours string counts as zero.
     */
    public static long parseTimestamp(String h, String m, String s, String ms) {
        return (Long.parseLong(ms) + (Long.parseLong(s) + (Long.parseLong(m) * 60) + ((h.length() == 0 ? 0L : Long.parseLong(h)) * 3600)) * 1000);
    }

    public static ArrayList parseCues(String content, long offsetMs) {
        String text = content;
        // A leading byte order mark is dropped so it cannot sit in front of the first line.
        if (content.startsWith("\ufeff")) {
            text = content.substring(1);
            Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
        }
        // CRLF is replaced first so it becomes one newline rather than two, and only then is any
        // lone CR turned into a newline.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        Intrinsics.checkNotNullExpressionValue(normalized, "replace(...)");
        List lines = StringsKt.split(normalized, new char[]{'\n'}, false, 0);
        ArrayList cues = new ArrayList<>();
        int i = 0;
        while (i < lines.size()) {
            CharSequence line = (CharSequence) lines.get(i);
            Regex regex = SubtitleParser.TIMESTAMP_PATTERN;
            Intrinsics.checkNotNullParameter(line, "input");
            Matcher matcher = regex.toPattern().matcher(line);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            // Lines that are not timing lines, such as a header or a cue number, are skipped.
            if (!matcher.find(0)) {
                i++;
                continue;
            }
            // An optional group that didn't match gives "", as parseTimestamp expects.
            String[] groupValues = new String[matcher.groupCount() + 1];
            for (int g = 0; g < groupValues.length; g++) {
                groupValues[g] = matcher.group(g) == null ? "" : matcher.group(g);
            }
            // The offset is added to both ends, so a negative offset moves cues earlier.
            long startMs = SubtitleParser.parseTimestamp(groupValues[1], groupValues[2], groupValues[3], groupValues[4]) + offsetMs;
            long endMs = SubtitleParser.parseTimestamp(groupValues[5], groupValues[6], groupValues[7], groupValues[8]) + offsetMs;
            i++;
            // The cue text runs until the next blank line; tags are stripped and common entities decoded.
            StringBuilder stringBuilder = new StringBuilder();
            for (; i < lines.size() && !StringsKt.isBlank((CharSequence) lines.get(i)); i++) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append('\n');
                }
                String cueLine = (String) lines.get(i);
                Regex tagPattern = SubtitleParser.TAG_PATTERN;
                Intrinsics.checkNotNullParameter(cueLine, "input");
                String replaceAll = tagPattern.toPattern().matcher(cueLine).replaceAll("");
                Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
                // &amp; is decoded last, so "&amp;lt;" yields the literal text "&lt;" rather than
                // "<".
                stringBuilder.append(replaceAll.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", "\u00a0").replace("&lrm;", "\u200e").replace("&rlm;", "\u200f").replace("&amp;", "&"));
            }
            String cueText = stringBuilder.toString();
            Intrinsics.checkNotNullExpressionValue(cueText, "toString(...)");
            String trimmed = StringsKt.trim((CharSequence) cueText).toString();
            // Example: an offset of -2000 on 1000 --> 3000 gives -1000 --> 1000, which passes the
            // checks and is stored as 0 --> 1000.
            if (endMs > startMs && endMs > 0L && trimmed.length() > 0) {
                cues.add(new SubtitleCue(Math.max(startMs, 0L), endMs, trimmed));
            }
        }
        if (cues.size() > 1) {
            CueStartComparator comparator = new CueStartComparator();
            if (cues.size() > 1) {
                Collections.sort(cues, comparator);
            }
        }
        return cues;
    }
}
