/*
 * Turns scroll gestures on an AbsListView into page changes over a paged record set. The
 * constructor installs a scroll listener that records the first and last visible positions and a
 * touch listener that measures vertical drag between finger down and up. When scrolling goes idle,
 * onScrollHandle moves to the previous page if the list is at its top after a downward drag, or to
 * the next page if the last row of a page is visible after an upward drag. reset must run first to
 * set totalPages, and every page change goes through goPage, which fetches data from the handler
 * and passes it back to onUIUpdate.
 */
package com.galraria.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class ScrollPagingMgr {
    public Integer pageSize;
    public Integer curPage = 1;
    public Integer totalPages = 0;
    public Long totalRecords = 0L;

    int m_lastItemPos = 0;
    /**
     * Starts at -1 so no previous-page move can happen before the first onScroll report.
     */
    int m_firstItemPos = -1;
    boolean m_idleFlag = false;
    /**
     * Positive when the finger moved up the screen, negative when it moved down; set only on
     * ACTION_UP.
     */
    float m_touchLength = 0;
    float m_lastTouchY = 0;

    private int m_pagingDirection = 0; //-1 for prev, 1 for next, 0 for none

    private AbsListView m_view;
    private OnUpdateHandler m_onupdate;
    Context m_context;

    public interface OnUpdateHandler {
        public void onUIUpdate(Object data, ScrollPagingMgr mgr);
        public Object getPagingData(ScrollPagingMgr pm);
    }

    public ScrollPagingMgr(Context context, AbsListView view, int pageSize, OnUpdateHandler onupdate) {
        m_context = context;
        m_view = view;
        this.pageSize = pageSize;
        m_onupdate = onupdate;

        m_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollHandle(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                m_firstItemPos = firstVisibleItem;
                m_lastItemPos = firstVisibleItem + visibleItemCount - 1;
            }
        });

        m_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_DOWN == event.getAction()) {
                    m_touchLength = 0;
                    m_lastTouchY = event.getY();
                }
                else if(MotionEvent.ACTION_UP == event.getAction()) {
                    m_touchLength = m_lastTouchY - event.getY();
                    m_lastTouchY = 0;
                }
                // Returning false leaves the event to the list so normal scrolling still works.
                return false;
            }
        });
    }

    private boolean checkGoPage(int page) {
        return page >= 1 && page <= totalPages
                && totalRecords > 0;
    }

    public void reset(long totalRecords, int page) {
        this.totalRecords = totalRecords;
        // E.g. 45 records with pageSize 20 gives ceil(2.25) = 3 pages; 0 records gives 0 pages,
        // which reports null data with curPage 0.
        this.totalPages = (int)Math.ceil(totalRecords / (double)pageSize);

        if(this.totalPages <= 0) {
            curPage = 0;
            m_onupdate.onUIUpdate(null, this);
            return;
        }
        // An out-of-range page falls back to the last page, e.g. page 5 of 3 becomes 3.
        goPage( checkGoPage(page) ? page : totalPages);
    }

    public boolean goPage(int page) {
        if(!checkGoPage(page))
            return false;
        curPage = page;
        // curPage is set before getPagingData so the handler reads the new page number from this
        // manager.
        m_onupdate.onUIUpdate(m_onupdate.getPagingData(this), this);
        return true;
    }

    public boolean firstPage() {
        return goPage(1);
    }

    public boolean prevPage() {
        return goPage(curPage - 1);
    }

    public boolean nextPage() {
        return goPage(curPage + 1);
    }

    public boolean lastPage() {
        return goPage(totalPages);
    }

    /**
     * After moving forward the list jumps to its top, after moving back to its bottom, so the user
     * continues from the page boundary.
     */
    public void pagingUIUpdate() {
        if(m_pagingDirection > 0) {
            m_view.setSelection(0);
        }
        else if(m_pagingDirection < 0) {
            m_view.setSelection(m_view.getCount());
        }
    }

    void onScrollHandle(int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                //skip the first idle notification
                if(false == m_idleFlag) {
                    m_idleFlag = true;
                    return;
                }
                m_idleFlag = false;

                if(m_firstItemPos == 0 && m_touchLength < 0) {
                    //prev page
                    m_pagingDirection = -1;
                    if(prevPage())
                        pagingUIUpdate();
                }
                else if(m_lastItemPos == pageSize - 1 && m_touchLength > 0) {
                    m_pagingDirection = 1;
                    if(nextPage())
                        pagingUIUpdate();
                }
                break;

        }
    }

}
