/**
 * Stand-in for SwipeLayout (com.daimajia.swipe): an adapter whose rows each hold a SwipeLayout. A
 * row view is made once by generateView and filled by fillValues; the adapter remembers which
 * positions are open and opens or closes a row to match the position it shows.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    private SwipeItemMangerImpl.Mode mMode = SwipeItemMangerImpl.Mode.Multiple;
    private final Set<Integer> mOpenPositions = new HashSet<Integer>();
    private final Set<SwipeLayout> mOpenLayouts = new HashSet<SwipeLayout>();
    private final Map<SwipeLayout, Integer> mPositions = new HashMap<SwipeLayout, Integer>();

    private final SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            if (mMode == SwipeItemMangerImpl.Mode.Single) {
                for (SwipeLayout other : new ArrayList<SwipeLayout>(mOpenLayouts)) {
                    if (other != layout) {
                        other.close();
                    }
                }
                mOpenPositions.clear();
            }
            mOpenPositions.add(mPositions.get(layout));
            mOpenLayouts.add(layout);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            mOpenPositions.remove(mPositions.get(layout));
            mOpenLayouts.remove(layout);
        }
    };

    /** The id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        SwipeLayout swipe = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        swipe.setSwipeListener(mSwipeListener);
        boolean open = isOpen(position);
        if (!Integer.valueOf(position).equals(mPositions.get(swipe))) {
            // A recycled row leaves its old position closed.
            swipe.close();
            mPositions.put(swipe, position);
        }
        if (open) {
            swipe.open();
        } else {
            swipe.close();
        }
        fillValues(position, v);
        return v;
    }

    public boolean isOpen(int position) {
        return mOpenPositions.contains(position);
    }

    public void setMode(SwipeItemMangerImpl.Mode mode) {
        mMode = mode;
    }

    public List<SwipeLayout> getOpenLayouts() {
        return new ArrayList<SwipeLayout>(mOpenLayouts);
    }
}
