/*
 * The three item type strings, in a set built once at class load.
 */
package app.lanreza;

import kotlin.collections.SetsKt;

import java.util.Set;

/** The item types the app knows. */
public abstract class MediaTypes {
    public static final Set KNOWN_TYPES = SetsKt.setOf(new String[]{"movie", "episode", "series"});
}
