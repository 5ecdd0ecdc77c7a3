/*
 * Keeps parallel lists of screens and their views. pushItem creates the screen's view, hides the
 * previous top view and adds the new one to the container. popItem removes the top view, calls
 * that screen's onDestroy and shows the one below. The two lists change together, so index i in
 * one matches index i in the other. destroy pops until the stack is empty, giving each screen its
 * onDestroy.
 */
package com.galraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A stack of screens shown in one container; only the top one is visible.
 */
public class NavbarCtrl {
    private final Activity m_activity;
    private final ViewGroup m_container;
    private final ArrayList<NavbarItem> m_items = new ArrayList<NavbarItem>();
    private final ArrayList<View> m_views = new ArrayList<View>();

    public NavbarCtrl(Activity activity, ViewGroup container) {
        m_activity = activity;
        m_container = container;
    }

    public void pushItem(NavbarItem item, Object param) {
        // The view is created before anything changes, so an exception here leaves the stack as it
        // was.
        View view = item.create(m_activity, param);
        if (!m_views.isEmpty())
            m_views.get(m_views.size() - 1).setVisibility(View.GONE);
        m_items.add(item);
        m_views.add(view);
        m_container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void popItem() {
        // Popping an empty stack does nothing.
        if (m_items.isEmpty())
            return;
        NavbarItem item = m_items.remove(m_items.size() - 1);
        m_container.removeView(m_views.remove(m_views.size() - 1));
        item.onDestroy();
        if (!m_views.isEmpty())
            m_views.get(m_views.size() - 1).setVisibility(View.VISIBLE);
    }

    public int size() {
        return m_items.size();
    }

    public NavbarItem topItem() {
        return m_items.isEmpty() ? null : m_items.get(m_items.size() - 1);
    }

    public void sendActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the top screen receives activity results.
        if (!m_items.isEmpty())
            topItem().onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        while (!m_items.isEmpty())
            popItem();
    }
}
