/*
 * Two static reads of the context's resources; neither caches anything, so each call reflects the
 * current configuration, for example after a rotation.
 */
package songs.world.nagarjuna.songs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager adapts its span count to.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Tells if the configuration's screen-size class is large or bigger.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. Because the size constants rise from small to xlarge,
        // both large and xlarge pass the comparison.
        final int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
