package songs.world.nagarjuna.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager which adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Number of span counts tried, starting at the given one.
     */
    private static final int SPAN_COUNT_RANGE = 9;


    /**
     * Holds the value last passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor. Recalculation starts from it.
     */
    private final int givenSpanCount;

    /**
     * Weak so the manager does not keep a detached RecyclerView alive. Cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.givenSpanCount = spanCount;
    }

	/**
     * Calculates a span count whose column width on the attached
     * RecyclerView comes close to the screen width divided by the
     * given span count.
     *
     * @param spanCount the span count to start with
     *
     * @return the calculated span count, or the given one if it cannot
     *         be calculated yet
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();

        // If there is no recyclerView yet we cannot deduce anything so
        // let's keep the current parameters.
        if (recycler == null) {
            return spanCount;
        }

        // recyclerView.getWidth() may return 0 within onAttachedToWindow.
        // So let's try again when the recycler view size has been calculated.
        if (recycler.getWidth() == 0) {
            // The listener removes itself on its first layout pass, so it runs only once.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
            	new SpanCountUpdater(recycler));

            // Keep the current parameters for now.
            return spanCount;
        }
        final Context context = recycler.getContext();

        // Only large screens are recalculated. Others keep the given span count.
        if (DisplayUtils.isLargeScreen(context)) {
            final int width = recycler.getWidth();
            // spanCount must be positive. Example: screen 1200 and span 3 give a target of 400. A
            // recycler 1600 wide gives 533 for 3, 400 for 4 and 320 for 5, so the loop stops there
            // and picks 4.
            final int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int currSpanDiff;
            // MAX_VALUE so the first try never triggers the break.
            int lastSpanDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int bestSpanDiff = Integer.MAX_VALUE;

            // Try span counts from the given one upwards and keep the one whose
            // column width is closest to the desired width. Stop as soon as the
            // difference grows again.
            for (int i = 0; i < SPAN_COUNT_RANGE; ++ i) {
                final int newSpanCount = spanCount + i;
                final int newColumnWidth = width / newSpanCount;

                currSpanDiff = Math.abs(newColumnWidth - columnWidth);

                if (currSpanDiff < bestSpanDiff) {
                    bestSpanCount = newSpanCount;
                    bestSpanDiff = currSpanDiff;
                } else if (currSpanDiff > lastSpanDiff) {
                    break;
                }
                lastSpanDiff = currSpanDiff;
            }
            spanCount = bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Starts from the given count, so attaching again does not shrink the target width.
        setSpanCount(calculateSpanCount(givenSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef =  new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    /**
     * Small listener class which updates the span count when the
     * RecyclerView actually knows its contents width.
     */
    protected final class SpanCountUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Strong reference, held only until the listener fires and removes itself.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Older versions have only the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view's layout manager is a GridLayoutManager. The count is computed from
            // this manager's recyclerRef, and it is the given count if that reference has been
            // cleared by detaching.
            final GridLayoutManager layoutManager =
            	(GridLayoutManager) this.recyclerView.getLayoutManager();

            layoutManager.setSpanCount(calculateSpanCount(givenSpanCount));
        }
    }
}
