/*
 * Callbacks for a list whose items can be dragged into a new order.
 */
package viewer;

public interface ItemMoveListener {
    boolean swapItems(int first, int second);

    void onItemMoved(int fromPosition, int toPosition);
}
