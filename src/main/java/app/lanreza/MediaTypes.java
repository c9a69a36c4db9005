/*
 * The three item type strings, in a set built once at class load.
 */
package app.lanreza;

import util.Closeables;

import java.util.Set;

/** The item types the app knows. */
public abstract class MediaTypes {
    public static final Set KNOWN_TYPES = Closeables.setOf(new String[]{"movie", "episode", "series"});
}
