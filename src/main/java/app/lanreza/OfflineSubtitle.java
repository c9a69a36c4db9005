/*
 * An immutable record of one subtitle file kept with a downloaded item: its label, language, file
 * name and a time offset in milliseconds, compared by value.
 */
package app.lanreza;

import java.util.Objects;

public final class OfflineSubtitle {
    public final String file;
    public final String label;
    public final String language;
    public final long offsetMs;

    public OfflineSubtitle(String label, String language, String file, long offsetMs) {
        this.label = label;
        this.language = language;
        this.file = file;
        this.offsetMs = offsetMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OfflineSubtitle)) {
            return false;
        }
        OfflineSubtitle offlineSubtitle = (OfflineSubtitle) other;
        return Objects.equals(this.label, offlineSubtitle.label) && Objects.equals(this.language, offlineSubtitle.language) && Objects.equals(this.file, offlineSubtitle.file) && this.offsetMs == offlineSubtitle.offsetMs;
    }

    /**
     * Combines the values with the factor 31 over the same fields that equals compares. It calls
     * hashCode on label, language and file directly, so all three must be non-null here.
     */
    @Override
    public final int hashCode() {
        int labelHash = this.label.hashCode() * 31;
        int languageHash = (this.language.hashCode() + labelHash) * 31;
        int fileHash = (this.file.hashCode() + languageHash) * 31;
        long offset = this.offsetMs;
        return fileHash + ((int) (offset ^ (offset >>> 32)));
    }

    @Override
    public final String toString() {
        return "OfflineSubtitle(label=" + this.label + ", language=" + this.language + ", file=" + this.file + ", offsetMs=" + this.offsetMs + ")";
    }
}
