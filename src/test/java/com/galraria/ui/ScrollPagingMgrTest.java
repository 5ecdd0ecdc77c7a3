/*
 * Checks ScrollPagingMgr's page arithmetic and its swipe-driven paging on a ListView with 10 items
 * per page. The handler records each page's data in shown, and getPagingData builds that data from
 * curPage, so each entry tells which page was loaded. swipe fakes a touch down and up, then calls
 * the scroll listener the manager left on the list with the given first and visible rows out of
 * 10, followed by an idle state.
 */
package com.galraria.ui;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollPagingMgrTest {
    private final List<Object> shown = new ArrayList<Object>();
    private final ListView list = new ListView(RuntimeEnvironment.getApplication());
    private final ScrollPagingMgr mgr = new ScrollPagingMgr(list.getContext(), list, 10, new ScrollPagingMgr.OnUpdateHandler() {
        @Override
        public void onUIUpdate(Object data, ScrollPagingMgr m) {
            shown.add(data);
        }

        @Override
        public Object getPagingData(ScrollPagingMgr pm) {
            return "page " + pm.curPage;
        }
    });

    @Test
    public void pagesStayInRange() {
        // reset asks for page 9 of 25 items. At 10 per page there are only 3 pages, so the request
        // is clamped to page 3 and page 3's data is shown.
        mgr.reset(25, 9);
        assertEquals(3, (int) mgr.totalPages);
        assertEquals("page 3", shown.get(0));
        // On the last page next fails. first then succeeds, and prev fails on page 1.
        assertFalse(mgr.nextPage());
        assertTrue(mgr.firstPage());
        assertFalse(mgr.prevPage());
        assertTrue(mgr.goPage(2));
        assertEquals(2, (int) mgr.curPage);
        // With no items curPage is 0 and the handler receives null data.
        mgr.reset(0, 1);
        assertEquals(0, (int) mgr.curPage);
        assertNull(shown.get(shown.size() - 1));
    }

    private void swipe(float fromY, float toY, int first, int visible) {
        // Moving from y 500 to 100 is an upward swipe. Rows 5 to 9 of 10 being visible puts the
        // list at its bottom.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, toY, 0));
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScroll(list, first, visible, 10);
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void swipesPastTheEndsTurnPages() {
        mgr.reset(25, 1);
        swipe(500, 100, 5, 5);
        assertEquals(1, (int) mgr.curPage); // the first idle is skipped
        swipe(500, 100, 5, 5);
        assertEquals(2, (int) mgr.curPage);
        // Downward swipes with row 0 first put the list at its top and turn back a page.
        swipe(100, 500, 0, 5);
        swipe(100, 500, 0, 5);
        assertEquals(1, (int) mgr.curPage);
        // With rows 3 to 7 visible the list is at neither end, so these downward swipes leave the
        // page unchanged.
        swipe(100, 500, 3, 5);
        swipe(100, 500, 3, 5);
        assertEquals(1, (int) mgr.curPage);
    }
}
