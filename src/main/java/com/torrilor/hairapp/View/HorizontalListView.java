/*
 * Attaches only the children that overlap the visible width, as given by firstPosition and
 * firstLeft. Every scroll changes firstLeft and calls fillList, which drops and adds children and
 * lays them out again. Drags come from the GestureDetector's onScroll and flings from a Scroller
 * advanced in computeScroll, and both feed scrollByPixels. Detached children are kept per view
 * type and handed back to the adapter as convert views. Adapter changes only set a flag and
 * request layout; onLayout then rebuilds the children.
 */
package com.torrilor.hairapp.View;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontally scrolling list: the adapter's views sit side by side, dividerWidth pixels apart,
 * and only the visible ones are attached. Dragging and flinging scroll it, a tap on a row reports
 * an item click, and each change of scroll state goes to the OnScrollStateChangedListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public interface OnScrollStateChangedListener {
        enum ScrollState {
            SCROLL_STATE_IDLE,
            SCROLL_STATE_TOUCH_SCROLL,
            SCROLL_STATE_FLING
        }

        void onScrollStateChanged(ScrollState scrollState);
    }

    private ListAdapter adapter;
    private int dividerWidth = 0;
    /** Adapter position of the first attached child and the left edge of that child. */
    private int firstPosition = 0;
    private int firstLeft = 0;
    /**
     * Set by the data observer and consumed by the next onLayout, which then rebuilds every child.
     */
    private boolean dataChanged = false;
    /**
     * The Scroller's x at the previous frame, so each frame scrolls only by the distance moved
     * since then.
     */
    private int lastFlingX;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * One list of detached views per adapter view type, indexed by getItemViewType; recycleChild
     * fills these lists and obtainChild drains them.
     */
    private final ArrayList<ArrayList<View>> recycled = new ArrayList<>();
    private OnScrollStateChangedListener scrollStateListener;
    private OnScrollStateChangedListener.ScrollState scrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keeps the current scroll offset; the children are rebuilt at the next layout.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            firstPosition = 0;
            firstLeft = 0;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling, so a tap during a fling halts the list.
                scroller.forceFinished(true);
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Stops a parent, such as a vertically scrolling one, from taking over the gesture
                // once the list moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                // distanceX is the previous x minus the current x, so moving the finger left gives
                // a positive value and moves the content left.
                scrollByPixels((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingX = 0;
                // Starts from 0 with the velocity negated, so the Scroller's x grows when the
                // content should move left, matching scrollByPixels. The list's ends are enforced
                // by fillList, not by these bounds.
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // Old spare views are dropped, since the new adapter may use other view types.
        recycled.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                recycled.add(new ArrayList<View>());
            }
        }
        removeAllViewsInLayout();
        firstPosition = 0;
        firstLeft = 0;
        requestLayout();
    }

    public void setDividerWidth(int width) {
        dividerWidth = width;
        requestLayout();
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        scrollStateListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this gives firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
        if (state != scrollState) {
            scrollState = state;
            if (scrollStateListener != null) {
                scrollStateListener.onScrollStateChanged(state);
            }
        }
    }

    private void scrollByPixels(int dx) {
        // A positive dx moves the content left: firstLeft -20 with dx 15 becomes -35.
        firstLeft -= dx;
        fillList();
    }

    @Override
    public void computeScroll() {
        // Example: x of 40 and then 65 on the next frame scrolls by 25.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            scrollByPixels(x - lastFlingX);
            lastFlingX = x;
            postInvalidateOnAnimation();
        } else if (scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Read before the detector runs, because onFling on the up event switches the state to
        // FLING; the earlier value still shows that a drag took place.
        boolean dragged = scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL;
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL) {
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
            }
            // A drag or fling ends here: neither a row nor the list may take it as a click.
            if (dragged) {
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has started, the rows get a cancel and the rest of the gesture is ours.
        return scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A tap that no row consumed is an item click.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // Children are in adapter order, so index i is position firstPosition + i. A tap in a
            // divider gap lies inside no child and gives no click.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
                    int position = firstPosition + i;
                    performItemClick(child, position, adapter.getItemId(position));
                    break;
                }
            }
        }
        // Always consuming keeps the gesture here, so the up event arrives even when no row took
        // the down.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            // The old children are discarded, not recycled, because the items they showed may have
            // changed.
            removeAllViewsInLayout();
            // If the data shrank below the first shown position, the list returns to the start;
            // otherwise the scroll offset is kept.
            if (firstPosition >= adapter.getCount()) {
                firstPosition = 0;
                firstLeft = 0;
            }
        }
        fillList();
    }

    /**
     * Detaches the children scrolled out of sight, attaches the ones scrolled in, keeps the list
     * from scrolling past either end and lays the children out from firstLeft.
     */
    private void fillList() {
        if (adapter == null) {
            return;
        }
        // Width of the content area; firstLeft and childRight are measured from the left padding.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = adapter.getCount();

        // Drops leading children that lie wholly left of the view. With firstLeft -130, width 100
        // and divider 10, the sum is -130 + 110 = -20, so the child goes and firstLeft becomes
        // -20. The last item is never dropped from the left.
        while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() + dividerWidth <= 0
                && firstPosition + 1 < count) {
            firstLeft += getChildAt(0).getMeasuredWidth() + dividerWidth;
            // Recycled before firstPosition++, because recycleChild derives the view type from
            // firstPosition.
            recycleChild(0);
            firstPosition++;
        }

        // A second pass runs only after the end-of-data shift below, so children revealed on the
        // left get added and firstLeft is clamped again.
        for (int pass = 0; pass < 2; pass++) {
            while (firstLeft > 0 && firstPosition > 0) {
                View child = obtainChild(firstPosition - 1, 0);
                firstPosition--;
                firstLeft -= child.getMeasuredWidth() + dividerWidth;
            }
            // The first item cannot start right of the left edge.
            if (firstPosition == 0 && firstLeft > 0) {
                firstLeft = 0;
            }

            // Starts one divider back so the sum gives the right edge of the last child: firstLeft
            // 0 and two 100-pixel children with divider 10 give -10 + 110 + 110 = 210.
            int childRight = firstLeft - dividerWidth;
            for (int i = 0; i < getChildCount(); i++) {
                childRight += getChildAt(i).getMeasuredWidth() + dividerWidth;
            }
            while (childRight < width && firstPosition + getChildCount() < count) {
                View child = obtainChild(firstPosition + getChildCount(), getChildCount());
                childRight += child.getMeasuredWidth() + dividerWidth;
            }
            // At the end of the data the last child may not end left of the right edge.
            if (childRight < width && firstPosition + getChildCount() >= count && (firstPosition > 0 || firstLeft < 0)) {
                // Pulls the content right by the gap: width 300 and childRight 250 move firstLeft
                // 50 to the right.
                firstLeft += width - childRight;
            } else {
                break;
            }
        }

        // Drops trailing children that start at or beyond the right edge, always keeping at least
        // one.
        while (getChildCount() > 1) {
            int lastLeft = firstLeft;
            for (int i = 0; i < getChildCount() - 1; i++) {
                lastLeft += getChildAt(i).getMeasuredWidth() + dividerWidth;
            }
            if (lastLeft < width) {
                break;
            }
            recycleChild(getChildCount() - 1);
        }

        int childLeft = getPaddingLeft() + firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth() + dividerWidth;
        }
        invalidate();
    }

    private View obtainChild(int position, int index) {
        // Reuses the first spare view of the same type; a type outside the recycled lists gets no
        // convert view.
        int type = adapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < recycled.size() && !recycled.get(type).isEmpty()) {
            convertView = recycled.get(type).remove(0);
        }
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Default for views without params: natural width and full content height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Attached without requesting a new layout, since this runs during layout or scrolling.
        addViewInLayout(child, index, params, true);

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // MATCH_PARENT and positive heights are exact; any other height, such as WRAP_CONTENT or
        // 0, is capped at the content height.
        int heightSpec = params.height == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                : params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        // Only a positive width is imposed; otherwise the child measures at its natural width.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
        return child;
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        // The type is looked up for the position the child shows, so firstPosition must not have
        // moved yet.
        int type = adapter.getItemViewType(firstPosition + index);
        removeViewInLayout(child);
        // Views whose types fall outside the lists, such as negative ones, are only detached and
        // not kept.
        if (type >= 0 && type < recycled.size()) {
            recycled.get(type).add(child);
        }
    }
}
