/*
 * Background runnable that parses one subtitle file into cues, shifted by the subtitle's offsetMs.
 * It then posts a SubtitlesLoadedTask with the cues and the given position to the activity's
 * handler, so the result is applied on the handler's thread.
 */
package app.lanreza;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.lorrarex.lanreza.PlayerActivity;
import java.nio.file.Files;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

public final class LoadTracksTask implements Runnable {
    public final File file;
    public final OfflineSubtitle item;
    public final PlayerActivity activity;
    public final int position;

    public LoadTracksTask(File file, OfflineSubtitle item, PlayerActivity activity, int position) {
        this.file = file;
        this.item = item;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        File file = this.file;
        OfflineSubtitle item = this.item;
        List cues;
        try {
            Regex pattern = SubtitleParser.TIMESTAMP_PATTERN;
            // Only an IOException is caught and replaced with an empty list. Any other exception escapes
            // run, and then nothing is posted.
            cues = SubtitleParser.parseCues(new String(Files.readAllBytes(file.toPath()), Charsets.UTF_8), item.offsetMs);
        } catch (IOException ignored) {
            cues = CollectionsKt.emptyList();
        }
        PlayerActivity playerActivity = this.activity;
        playerActivity.handler.post(new SubtitlesLoadedTask(playerActivity, position, cues));
    }
}
