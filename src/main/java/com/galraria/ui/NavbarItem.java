/*
 * Base for screens: create() records the activity before calling the subclass's onCreateView, so
 * getActivity returns null until the item is pushed. onDestroy and onActivityResult do nothing
 * unless overridden. attributes is a per-screen map that callers may read and write.
 */
package com.galraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen that NavbarCtrl holds. A screen may store an "onKeyBack" Runnable in attributes().
 */
public abstract class NavbarItem {
    private Activity m_activity;
    private final Map<String, Object> m_attributes = new HashMap<String, Object>();

    protected abstract View onCreateView(Activity activity, Object param);

    protected void onDestroy() {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    View create(Activity activity, Object param) {
        m_activity = activity;
        return onCreateView(activity, param);
    }

    public Activity getActivity() {
        return m_activity;
    }

    public Map<String, Object> attributes() {
        return m_attributes;
    }
}
