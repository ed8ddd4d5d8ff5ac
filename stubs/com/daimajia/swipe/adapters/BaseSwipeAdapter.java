/*
 * Open positions form one set for the whole adapter. Every row layout that getView sees gets the
 * shared listener and is mapped to its latest position, and closeAllItems closes every layout seen
 * so far.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the swipe row library's list adapter: makes rows with generateView, binds them with
 * fillValues, and remembers which positions are open so a reused row shows its own state. In
 * Single mode opening a row closes the others.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Map<SwipeLayout, Integer> positions = new HashMap<>();
    private final Set<Integer> openPositions = new HashSet<>();
    private final SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                for (SwipeLayout other : positions.keySet()) {
                    if (other != layout) {
                        other.close();
                    }
                }
                openPositions.clear();
            }
            openPositions.add(positions.get(layout));
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(positions.get(layout));
        }
    };

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public abstract int getSwipeLayoutResourceId(int position);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
        if (swipeLayout != null) {
            swipeLayout.setSwipeListener(swipeListener);
            positions.put(swipeLayout, position);
            if (openPositions.contains(position)) {
                swipeLayout.open();
            } else {
                swipeLayout.close();
            }
        }
        fillValues(position, view);
        return view;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout swipeLayout : positions.keySet()) {
            swipeLayout.close();
        }
    }
}
