/*
 * Turns a whole subtitle file into a list of cues: parseCues walks the lines, and each line
 * matching the timing pattern opens a cue whose text is the following non-blank lines.
 * parseTimestamp converts the captured time parts to milliseconds, the caller's offset shifts both
 * ends, and the finished list is sorted by start time.
 */
package app.lanreza;

import api.ServerClient;
import lang.Intrinsics;
import lang.Regex;
import text.MatchGroups;
import text.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        return (Long.parseLong(ms) + (Long.parseLong(s) + (Long.parseLong(m) * 60) + ((h.length() == 0 ? 0L : Long.parseLong(h)) * 3600)) * 1000) * 1;
    }

    public static ArrayList parseCues(String str, long j) {
        String str2 = str;
        // A leading byte order mark is dropped so it cannot sit in front of the first line.
        if (str.startsWith("\ufeff")) {
            str2 = str.substring(1);
            Intrinsics.checkNotNullExpressionValue(str2, "substring(...)");
        }
        // CRLF is replaced first so it becomes one newline rather than two, and only then is any
        // lone CR turned into a newline.
        String normalized = Strings.replace(str2, "\r\n", "\n").replace('\r', '\n');
        Intrinsics.checkNotNullExpressionValue(normalized, "replace(...)");
        List lines = Strings.split(normalized, new char[]{'\n'});
        ArrayList cues = new ArrayList<>();
        int i = 0;
        while (i < lines.size()) {
            CharSequence line = (CharSequence) lines.get(i);
            Regex regex = SubtitleParser.TIMESTAMP_PATTERN;
            Intrinsics.checkNotNullParameter(line, "input");
            Matcher matcher = ((Pattern) regex.nativePattern).matcher(line);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            ServerClient match;
            if (!matcher.find(0)) {
                match = null;
            } else {
                match = new ServerClient(matcher, line);
            }
            // Lines that are not timing lines, such as a header or a cue number, are skipped.
            if (match == null) {
                i++;
                continue;
            }
            if ((MatchGroups) match.cookie == null) {
                match.cookie = new MatchGroups(match);
            }
            MatchGroups groupValues = (MatchGroups) match.cookie;
            Intrinsics.checkNotNull(groupValues);
            // The offset j is added to both ends, so a negative offset moves cues earlier.
            long parseTimestamp = SubtitleParser.parseTimestamp((String) groupValues.get(1), (String) groupValues.get(2), (String) groupValues.get(3), (String) groupValues.get(4)) + j;
            long parseTimestamp2 = SubtitleParser.parseTimestamp((String) groupValues.get(5), (String) groupValues.get(6), (String) groupValues.get(7), (String) groupValues.get(8)) + j;
            i++;
            // The cue text runs until the next blank line; tags are stripped and common entities decoded.
            StringBuilder stringBuilder = new StringBuilder();
            for (; i < lines.size() && !Strings.isBlank((CharSequence) lines.get(i)); i++) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append('\n');
                }
                String str4 = (String) lines.get(i);
                Regex regex5 = SubtitleParser.TAG_PATTERN;
                Intrinsics.checkNotNullParameter(str4, "input");
                String replaceAll = ((Pattern) regex5.nativePattern).matcher(str4).replaceAll("");
                Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
                // &amp; is decoded last, so "&amp;lt;" yields the literal text "&lt;" rather than
                // "<".
                stringBuilder.append(Strings.replace(Strings.replace(Strings.replace(Strings.replace(Strings.replace(Strings.replace(replaceAll, "&lt;", "<"), "&gt;", ">"), "&nbsp;", "\u00a0"), "&lrm;", "\u200e"), "&rlm;", "\u200f"), "&amp;", "&"));
            }
            String text = stringBuilder.toString();
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            String trimmed = Strings.trim(text).toString();
            // Example: an offset of -2000 on 1000 --> 3000 gives -1000 --> 1000, which passes the
            // checks and is stored as 0 --> 1000.
            if (parseTimestamp2 > parseTimestamp && parseTimestamp2 > 0L && trimmed.length() > 0) {
                cues.add(new SubtitleCue(Math.max(parseTimestamp, 0L), parseTimestamp2, trimmed));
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
