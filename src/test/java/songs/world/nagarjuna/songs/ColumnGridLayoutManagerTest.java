/*
 * Checks that ColumnGridLayoutManager, given 3 columns, takes a new span count on a large screen
 * once its RecyclerView is laid out 1600 px wide. It also checks that the count stays 3 on a
 * normal screen and that attaching again gives the same count.
 */
package songs.world.nagarjuna.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A RecyclerView 1600 px wide, attached while its width is still 0, then laid out; attached
     * again as often as asked.
     */
    private static int spanCountAfterLayout(int attachments) {
        // setup() brings the activity to the resumed state, so setContentView attaches the view to
        // a window that lays it out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        for (int i = 0; i < attachments; ++i) {
            activity.setContentView(recycler, new FrameLayout.LayoutParams(1600, 400));
            // Idling the main looper runs the layout pass that setContentView posts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenTakesSpanCountNearestScreenWidthDividedBySpanCount() {
        // At mdpi, 1200 dp are 1200 px. 1200 / 3 gives 400 px a column, and 1600 / 400 gives the
        // expected 4.
        assertEquals(4, spanCountAfterLayout(1));
        // Three attachments give the same 4 as one.
        assertEquals(4, spanCountAfterLayout(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheGivenSpanCount() {
        // Same sizes, but a normal screen leaves the given 3.
        assertEquals(3, spanCountAfterLayout(1));
    }
}
