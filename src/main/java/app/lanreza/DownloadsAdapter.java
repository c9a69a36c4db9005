/*
 * Binds DownloadsActivity's items list to the rows of the downloads screen. Each row shows a
 * heading, a detail line built from a list of parts, and a status area that depends on the item's
 * state. Finished items show watch progress, and items still downloading show byte progress taken
 * from the activity's progress map, keyed by item key. Any other state shows an error. Thumbnails
 * come from the item's folder under files/offline, either from ImageLoader's cache or decoded on
 * its executor. Rows are recycled, so each state branch sets the visibility of both progress bars
 * and the status text.
 */
package app.lanreza;

import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.R;

public final class DownloadsAdapter extends BaseAdapter {
    public final DownloadsActivity activity;

    public DownloadsAdapter(DownloadsActivity downloadsActivity) {
        this.activity = downloadsActivity;
    }

    @Override
    public final int getCount() {
        return this.activity.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return (OfflineItem) this.activity.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Positions double as ids, so an id names a different item after the list changes.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View view2;
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        DownloadsActivity downloadsActivity = this.activity;
        // A recycled row is reused; otherwise a new one is inflated without attaching it, because
        // the list view attaches rows itself.
        if (view == null) {
            view2 = downloadsActivity.getLayoutInflater().inflate(R.layout.item_download, viewGroup, false);
        } else {
            view2 = view;
        }
        OfflineItem item = (OfflineItem) downloadsActivity.items.get(i);
        String type = item.type;
        boolean completed = item.completed;
        long positionMs = item.positionMs;
        long durationMs = item.durationMs;
        TextView textView = (TextView) view2.findViewById(R.id.title);
        String title = item.title;
        String heading;
        // Episodes are headed by their series title when it is known
        if (!Intrinsics.areEqual(type, "episode") || (heading = item.seriesTitle) == null) {
            heading = title;
        }
        textView.setText(heading);
        TextView textView2 = (TextView) view2.findViewById(R.id.details);
        ArrayList arrayList = new ArrayList();
        if (Intrinsics.areEqual(item.type, "episode")) {
            Object[] objArr = new Object[2];
            Integer num = item.season;
            // A missing season or episode number is shown as 0.
            objArr[0] = Integer.valueOf(num != null ? num.intValue() : 0);
            Integer num2 = item.episode;
            objArr[1] = Integer.valueOf(num2 != null ? num2.intValue() : 0);
            arrayList.add(downloadsActivity.getString(R.string.episode_number, objArr));
            arrayList.add(title);
        } else {
            // Items that are not episodes list their year and runtime, each only when present.
            Number number = item.year;
            if (number != null) {
                arrayList.add(String.valueOf(number.intValue()));
            }
            Number number2 = item.runtimeMinutes;
            if (number2 != null) {
                int intValue = number2.intValue();
                StringBuilder builder = new StringBuilder();
                // Runtimes of an hour or more are split: 135 gives "2h 15m", 120 gives "2h 0m",
                // and 45 stays "45m".
                if (intValue >= 60) {
                    builder.append(intValue / 60);
                    builder.append("h ");
                    intValue %= 60;
                }
                arrayList.add(builder.append(intValue).append("m").toString());
            }
        }
        // The file size is always the last detail part.
        arrayList.add(Formatter.formatShortFileSize(downloadsActivity, item.size));
        textView2.setText(CollectionsKt.joinToString(arrayList, " \u00b7 ", "", "", -1, "...", null));
        TextView textView3 = (TextView) view2.findViewById(R.id.status);
        ProgressBar progressBar = (ProgressBar) view2.findViewById(R.id.download_progress);
        ProgressBar progressBar2 = (ProgressBar) view2.findViewById(R.id.watched);
        String state = item.state;
        if (state.equals("done")) {
            progressBar.setVisibility(View.GONE);
            // Watch percentage: 30 minutes into a 120-minute item gives 25, a zero duration gives
            // 0 instead of dividing by zero, and the result is capped at 100.
            int watched = RangesKt.coerceAtMost(durationMs > 0 ? (int) ((positionMs * 100) / durationMs) : 0, 100);
            // Watched items say so and partly watched ones show the time left, while unstarted
            // items get empty text, which the next lines hide.
            textView3.setText(completed ? downloadsActivity.getString(R.string.status_watched) : watched > 0 ? downloadsActivity.getString(R.string.status_left, OfflineLibrary.formatDuration(durationMs - positionMs)) : "");
            CharSequence text = textView3.getText();
            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
            textView3.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
            textView3.setTextColor(downloadsActivity.getResources().getColor(R.color.text_secondary));
            // The watch bar appears only for items that are partly watched and not completed.
            progressBar2.setVisibility((watched <= 0 || completed) ? View.GONE : View.VISIBLE);
            progressBar2.setProgress(watched);
        } else if (state.equals("downloading")) {
            DownloadProgress downloadProgress = (DownloadProgress) downloadsActivity.progress.get(item.key());
            progressBar2.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            textView3.setVisibility(View.VISIBLE);
            textView3.setTextColor(downloadsActivity.getResources().getColor(R.color.text_secondary));
            // With no progress entry yet, or with a total that is not positive, the row shows an
            // indeterminate bar and the queued text; this also keeps the division below from
            // seeing zero.
            if (downloadProgress == null) {
                progressBar.setIndeterminate(true);
                textView3.setText(R.string.status_queued);
            } else if (downloadProgress.total <= 0) {
                progressBar.setIndeterminate(true);
                textView3.setText(R.string.status_queued);
            } else {
                progressBar.setIndeterminate(false);
                // For example, 25 MB of 100 MB gives 25.
                progressBar.setProgress((int) ((downloadProgress.soFar * 100) / downloadProgress.total));
                String string = downloadsActivity.getString(R.string.status_downloading, Formatter.formatShortFileSize(downloadsActivity, downloadProgress.soFar), Formatter.formatShortFileSize(downloadsActivity, downloadProgress.total));
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                if (downloadProgress.paused) {
                    string = downloadsActivity.getString(R.string.status_waiting, string);
                }
                textView3.setText(string);
            }
        } else {
            progressBar2.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            textView3.setVisibility(View.VISIBLE);
            // Any other state shows the item's own error text, or a generic failure message if it
            // has none, in the error colour.
            String error = item.error;
            if (error == null) {
                error = downloadsActivity.getString(R.string.download_failed);
                Intrinsics.checkNotNullExpressionValue(error, "getString(...)");
            }
            textView3.setText(error);
            textView3.setTextColor(downloadsActivity.getResources().getColor(R.color.error));
        }
        ImageView imageView = (ImageView) view2.findViewById(R.id.image);
        String image = item.image;
        // The thumbnail is read from files/offline, then the folder named by computeShortId, then
        // the image name; an item with no image gets the logo.
        File file = image != null ? new File(new File(new File(downloadsActivity.getFilesDir(), "offline"), item.computeShortId()), image) : null;
        Intrinsics.checkNotNull(imageView);
        // The tag is reset on every bind, including to null, so a recycled row never keeps an
        // earlier item's path.
        imageView.setTag(file != null ? file.getPath() : null);
        String path = file != null ? file.getPath() : null;
        Bitmap bitmap = path != null ? (Bitmap) ImageLoader.bitmapCache.get(path) : null;
        if (bitmap != null) {
            // A cached bitmap is shown at once, cropped to fill the view.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);
        } else if (path == null) {
            imageView.setImageResource(R.drawable.logo);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            // The tag lets the loader check the view still shows this item
            imageView.setImageDrawable(null);
            // Clearing the drawable first stops a recycled row from showing the previous item's
            // picture while the new one loads.
            ImageLoader.executor.execute(new BackgroundTask(path, imageView, 8));
        }
        return view2;
    }
}
