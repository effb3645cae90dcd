/*
 * Builds a HorizontalListView of six rows, each 100 pixels wide, with 20-pixel dividers inside a
 * 300 by 80 parent, and records item clicks and scroll-state callbacks in the two list fields. It
 * then feeds the list synthetic touch events. The first test checks where the rows sit and what a
 * tap reports. The second drags left and checks the reported states, the new first row and that no
 * click fires.
 */
package com.torrilor.hairapp.View;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrilor.hairapp.View.HorizontalListView.OnScrollStateChangedListener.ScrollState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The transaction history strip of CustomerHistoryFragment: rows side by side, taps, scroll states. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {
    /**
     * JUnit makes a new instance for each test method, so both lists start empty in every test.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<ScrollState> states = new ArrayList<>();

    private HorizontalListView newList() {
        Context context = RuntimeEnvironment.getApplication();
        HorizontalListView list = new HorizontalListView(context, null);
        list.setAdapter(new ArrayAdapter<String>(context, 0, Arrays.asList("0", "1", "2", "3", "4", "5")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(getContext());
                // A width of 100 plus the 20-pixel divider puts row 1 at left 120 and row 2 at
                // 240, and row 3 would start at 360, past the 300-pixel width, so the last visible
                // position is 2. MATCH_PARENT gives each row the parent's 80-pixel height.
                row.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                return row;
            }
        });
        list.setDividerWidth(20);
        list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
        list.setOnScrollStateChangedListener(states::add);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(list);
        // The tests read child positions, so this measure and layout pass has to run before them.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 80);
        return list;
    }

    private static void touch(View view, int action, long time, float x) {
        // A y of 40 is the vertical middle of the 80-pixel list, and downTime 0 is shared by every
        // event of a gesture.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 40, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rowsAreLaidOutSideBySideAndATapClicksItsPosition() {
        HorizontalListView list = newList();
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(2, list.getLastVisiblePosition());
        assertEquals(120, list.getChildAt(1).getLeft());
        assertEquals(80, list.getChildAt(1).getHeight());

        // An x of 150 falls inside row 1, which spans 120 to 220.
        touch(list, MotionEvent.ACTION_DOWN, 0, 150);
        touch(list, MotionEvent.ACTION_UP, 50, 150);
        assertEquals(Arrays.asList(1), clicks);
    }

    @Test
    public void aDragScrollsReportsItsStatesAndClicksNothing() {
        HorizontalListView list = newList();
        touch(list, MotionEvent.ACTION_DOWN, 0, 250);
        for (int i = 1; i <= 4; i++) {
            // Moves to x 200, 150, 100 and 50 in 100 ms steps, which is 200 pixels left in all.
            touch(list, MotionEvent.ACTION_MOVE, i * 100, 250 - i * 50);
        }
        // held still before lifting: no fling
        touch(list, MotionEvent.ACTION_MOVE, 1000, 50);
        touch(list, MotionEvent.ACTION_UP, 1000, 50);

        assertEquals(Arrays.asList(ScrollState.SCROLL_STATE_TOUCH_SCROLL, ScrollState.SCROLL_STATE_IDLE), states);
        assertEquals(1, list.getFirstVisiblePosition());
        // After the 200-pixel drag, row 0 (0 to 100) is off screen and row 1 has moved from 120 to
        // -80, so row 1 becomes child 0 and the first visible position.
        assertEquals(-80, list.getChildAt(0).getLeft());
        assertEquals(0, clicks.size());
    }
}
