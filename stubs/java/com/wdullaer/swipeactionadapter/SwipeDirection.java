/*
 * Stand-in for the swipe action adapter library, which is not served here: the directions a row
 * can be swiped in, the far ones past a longer distance.
 */
package com.wdullaer.swipeactionadapter;

public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NORMAL_RIGHT,
    DIRECTION_FAR_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_FAR_LEFT || this == DIRECTION_NORMAL_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_FAR_RIGHT || this == DIRECTION_NORMAL_RIGHT;
    }
}
