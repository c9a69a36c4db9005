/*
 * Runs when playback reaches the end. It marks the item fully watched by setting the position to
 * the duration and saving progress. For an episode with a series id, season and episode number, it
 * looks in the offline library for the next downloaded episode of that series on the same server.
 * If one is found it opens a new player for it from the start, and the current activity always
 * finishes.
 */
package app.lanreza;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.lorrarex.lanreza.PlayerActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlayerActivity activity;

    public CompletionListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        PlayerActivity playerActivity = this.activity;
        // The position is set to the duration before saving, so the saved progress is the full
        // length. PlayerPreparedListener does not seek to a position that equals the duration.
        playerActivity.position = playerActivity.duration;
        playerActivity.saveProgress();
        OfflineItem offlineItem = playerActivity.item;
        if (offlineItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("item");
            throw null;
        }
        OfflineItem offlineItem2 = null;
        // Only an episode with non-null seriesId, season and episode searches for a next one;
        // anything else just finishes.
        if (Intrinsics.areEqual(offlineItem.type, "episode")) {
            OfflineItem offlineItem3 = playerActivity.item;
            if (offlineItem3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("item");
                throw null;
            }
            if (offlineItem3.seriesId != null) {
                Integer num = offlineItem3.season;
                if (num != null) {
                    int intValue = num.intValue();
                    OfflineItem offlineItem4 = playerActivity.item;
                    if (offlineItem4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("item");
                        throw null;
                    }
                    Integer num2 = offlineItem4.episode;
                    if (num2 != null) {
                        int intValue2 = num2.intValue();
                        Iterable library;
                        // The lock is held only while fetching the library, so the filtering below
                        // runs without it.
                        synchronized (OfflineLibrary.lock) {
                            library = OfflineLibrary.getItems(playerActivity);
                        }
                        ArrayList arrayList = new ArrayList();
                        for (Object obj : library) {
                            OfflineItem offlineItem5 = (OfflineItem) obj;
                            // A candidate must be finished ("done"), be an episode, and share both
                            // the series id and the server with the current item.
                            if (Intrinsics.areEqual(offlineItem5.state, "done") && Intrinsics.areEqual(offlineItem5.type, "episode")) {
                                String str = offlineItem5.seriesId;
                                OfflineItem offlineItem6 = playerActivity.item;
                                if (offlineItem6 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("item");
                                    throw null;
                                }
                                if (Intrinsics.areEqual(str, offlineItem6.seriesId)) {
                                    String str2 = offlineItem5.server;
                                    OfflineItem offlineItem7 = playerActivity.item;
                                    if (offlineItem7 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("item");
                                        throw null;
                                    }
                                    if (Intrinsics.areEqual(str2, offlineItem7.server)) {
                                        arrayList.add(obj);
                                    }
                                }
                            }
                        }
                        ArrayList arrayList2 = new ArrayList();
                        Iterator it = arrayList.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Object next = it.next();
                            OfflineItem offlineItem8 = (OfflineItem) next;
                            Integer num3 = offlineItem8.season;
                            // Keeps only episodes strictly after the current one: any later
                            // season, or the same season with a higher episode. A null season or
                            // episode counts as -1, so it is never later. From S2E5, S3E1 and S2E6
                            // are kept, while S2E5 and S1E9 are dropped.
                            int intValue3 = num3 != null ? num3.intValue() : -1;
                            if (intValue3 > intValue) {
                                arrayList2.add(next);
                            } else {
                                Integer num4 = offlineItem8.season;
                                if (num4 != null) {
                                    int intValue4 = num4.intValue();
                                    if (intValue4 == intValue) {
                                        Integer num5 = offlineItem8.episode;
                                        if ((num5 != null ? num5.intValue() : -1) > intValue2) {
                                            arrayList2.add(next);
                                        }
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                        // Pick the earliest later episode, ordered by season and then episode
                        Function1[] selectors = {new ResultMapper(5), new ResultMapper(6)};
                        Object earliest = null;
                        Iterator it2 = arrayList2.iterator();
                        if (it2.hasNext()) {
                            earliest = it2.next();
                            while (it2.hasNext()) {
                                Object candidate = it2.next();
                                int cmp = 0;
                                for (Function1 selector : selectors) {
                                    Comparable left = (Comparable) selector.invoke(earliest);
                                    Comparable right = (Comparable) selector.invoke(candidate);
                                    // The same reference, including both null, compares equal, and
                                    // a null key sorts first. Otherwise natural order applies, and
                                    // the first selector that gives a non-zero result decides.
                                    if (left == right) {
                                        cmp = 0;
                                    } else if (left == null) {
                                        cmp = -1;
                                    } else if (right == null) {
                                        cmp = 1;
                                    } else {
                                        cmp = left.compareTo(right);
                                    }
                                    if (cmp != 0) {
                                        break;
                                    }
                                }
                                // The current pick is replaced only by a strictly smaller
                                // candidate, so on a tie the first in library order wins. For
                                // example, S3E1 then S2E6 compares season 3 with 2, gets a
                                // positive result, and S2E6 becomes the pick.
                                if (cmp > 0) {
                                    earliest = candidate;
                                }
                            }
                        }
                        // Stays null when no later episode passed the filters, and then no new
                        // player is started.
                        offlineItem2 = (OfflineItem) earliest;
                    }
                }
            }
        }
        if (offlineItem2 != null) {
            String key = offlineItem2.key();
            Intrinsics.checkNotNullParameter(key, "key");
            // The new player gets the next item's key together with fromStart set to true.
            Intent intent = new Intent(playerActivity, PlayerActivity.class).putExtra("key", key).putExtra("fromStart", true);
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
            playerActivity.startActivity(intent);
        }
        // finish runs after startActivity, so the next episode replaces this screen instead of
        // stacking on top of it.
        playerActivity.finish();
    }
}
