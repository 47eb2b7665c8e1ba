/*
 * Receives a drag from one position to another, and a swipe dismissal at one position.
 */
package com.alvario.easyview.recyclerview;

public interface ItemMoveListener {
    void onItemMove(int from, int to);
    void onItemDismiss(int position);
}
