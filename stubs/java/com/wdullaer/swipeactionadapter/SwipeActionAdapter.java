/*
 * Stand-in for the swipe action adapter library, which is not served here. It wraps a BaseAdapter
 * and hands the data on to it; on the ListView given to setListView a horizontal swipe moves the
 * row over the background added for its direction and, once released, reports the swipe to the
 * listener. A swipe of a quarter of the list's width is a normal one, of half of it a far one.
 */
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    private static final float NORMAL_SWIPE = 0.25f;
    private static final float FAR_SWIPE = 0.5f;
    private static final float DIMMED = 0.5f;

    private final BaseAdapter adapter;
    private final Map<SwipeDirection, Integer> backgrounds = new EnumMap<>(SwipeDirection.class);
    /** Items whose rows were dismissed: they stay in the data but are no longer drawn. */
    private final Set<Object> dismissed = new HashSet<>();
    private SwipeActionListener listener;
    private ListView listView;
    private boolean dimBackgrounds;

    private float downX;
    private float downY;
    private int downPosition = ListView.INVALID_POSITION;
    private boolean swiping;

    public SwipeActionAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows a background at half strength until the swipe is long enough to act.
     */
    public SwipeActionAdapter setDimBackgrounds(boolean dimBackgrounds) {
        this.dimBackgrounds = dimBackgrounds;
        return this;
    }

    /**
     * Backgrounds here always stay fixed under the row, so there is nothing to set.
     */
    public SwipeActionAdapter setFixedBackgrounds(boolean fixedBackgrounds) {
        return this;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        listView.setOnTouchListener(this);
        return this;
    }

    public SwipeActionAdapter addBackground(SwipeDirection direction, int layout) {
        backgrounds.put(direction, layout);
        return this;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Each row is the wrapped adapter's view inside a frame that holds the swipe background.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout frame = (FrameLayout) convertView;
        View row = adapter.getView(position, frame == null ? null : frame.getChildAt(frame.getChildCount() - 1), parent);
        if (frame == null || frame.getChildAt(frame.getChildCount() - 1) != row) {
            frame = new FrameLayout(parent.getContext());
            frame.addView(row);
        }
        showSwipe(frame, 0);
        row.setVisibility(dismissed.contains(getItem(position)) ? View.INVISIBLE : View.VISIBLE);
        return frame;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && downPosition != ListView.INVALID_POSITION
                        && Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    // the list lets go of the press and of any scroll it started
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    showSwipe(swipedFrame(), dx);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                showSwipe(swipedFrame(), 0);
                SwipeDirection direction = direction(dx);
                if (direction != null && listener != null && listener.hasActions(downPosition, direction)) {
                    if (listener.shouldDismiss(downPosition, direction)) {
                        dismissed.add(getItem(downPosition));
                        notifyDataSetChanged();
                    }
                    // These arrays always hold a single swipe here, while the library can pass
                    // several dismissed rows in one call.
                    listener.onSwipe(new int[]{downPosition}, new SwipeDirection[]{direction});
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                showSwipe(swipedFrame(), 0);
                swiping = false;
                return false;
        }
        return false;
    }

    /**
     * Null while the swipe is shorter than a normal one, or the list has no width yet.
     */
    private SwipeDirection direction(float dx) {
        int width = listView.getWidth();
        if (width == 0 || Math.abs(dx) < NORMAL_SWIPE * width) {
            return null;
        }
        boolean far = Math.abs(dx) >= FAR_SWIPE * width;
        if (dx < 0) {
            return far ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
        }
        return far ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
    }

    private FrameLayout swipedFrame() {
        return (FrameLayout) listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
    }

    /**
     * Moves the row by dx over the background of the swipe's direction; 0 puts it back.
     */
    private void showSwipe(FrameLayout frame, float dx) {
        if (frame == null) {
            return;
        }
        View row = frame.getChildAt(frame.getChildCount() - 1);
        row.setTranslationX(dx);
        SwipeDirection direction = direction(dx);
        boolean dim = direction == null;
        if (dim && dx != 0 && dimBackgrounds) {
            direction = dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
        }
        View background = frame.getChildCount() > 1 ? frame.getChildAt(0) : null;
        if (background != null && (direction == null || background.getTag() != direction)) {
            frame.removeViewAt(0);
            background = null;
        }
        if (direction == null || !backgrounds.containsKey(direction)) {
            return;
        }
        if (background == null) {
            background = LayoutInflater.from(frame.getContext()).inflate(backgrounds.get(direction), frame, false);
            background.setTag(direction);
            frame.addView(background, 0);
        }
        background.setAlpha(dim ? DIMMED : 1f);
    }
}
