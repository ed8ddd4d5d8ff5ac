/*
 * Each layout keeps the id it was last bound to, so its swipe events update that id.
 */
package com.chauthai.swipereveallayout;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the swipe-reveal row library's binder: remembers by id which rows are open, so a
 * recycled layout shows the state of the row it is bound to now.
 */
public class ViewBinderHelper {
    private final Map<SwipeLayout, String> ids = new HashMap<>();
    private final Set<String> openIds = new HashSet<>();
    private final SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            openIds.add(ids.get(layout));
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openIds.remove(ids.get(layout));
        }
    };

    public void bind(SwipeRevealLayout layout, String id) {
        ids.put(layout, id);
        layout.setSwipeListener(swipeListener);
        if (openIds.contains(id)) {
            layout.open();
        } else {
            layout.close();
        }
    }
}
