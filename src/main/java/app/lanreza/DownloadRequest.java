/*
 * A value object naming what to download, which DownloadTask turns into the path
 * /api/offline/<type>/<id>, adding a season query when season is set. Equality covers all three
 * fields, so a request for a whole series differs from one naming a season.
 */
package app.lanreza;

import kotlin.jvm.internal.Intrinsics;

/** A request to download one item, identified by its type and id, with an optional season. */
public final class DownloadRequest extends BridgeOperation {
    public final Integer season;
    public final String id;
    public final String type;


    public DownloadRequest(String type, String id, Integer season) {
        this.type = type;
        this.id = id;
        this.season = season;
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadRequest)) {
            return false;
        }
        DownloadRequest downloadRequest = (DownloadRequest) other;
        if (!Intrinsics.areEqual(this.type, downloadRequest.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, downloadRequest.id)) {
            return false;
        }
        return Intrinsics.areEqual(this.season, downloadRequest.season);
    }

    /**
     * Combines type, id and season with multiplier 31, and a null season adds 0.
     */
    @Override
    public final int hashCode() {
        int hash = ((this.type.hashCode() * 31) + this.id.hashCode()) * 31;
        Integer num = this.season;
        return hash + (num == null ? 0 : num.hashCode());
    }

    @Override
    public final String toString() {
        return "Download(type=" + this.type + ", id=" + this.id + ", season=" + this.season + ")";
    }
}
