/*
 * Sets up ItemTouchHelper for vertical dragging only, with swiping and long-press drag turned off.
 * Drags therefore begin only from outside, as the adapter does from its handle touch through
 * DragStartListener. Each step of a move is forwarded to the Listener as adapter positions. The
 * start of a drag is reported through onItemSelected and its end through onItemClear.
 */
package app.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final Listener listener;

    /**
     * Implemented by CheckListAdapter, which applies the model changes a drag causes.
     */
    public interface Listener {
        void onItemClear(CheckListAdapter.ItemViewHolder myViewHolder);

        void onItemMoved(int oldPosition, int newPosition);

        void onItemSelected(CheckListAdapter.ItemViewHolder myViewHolder);
    }

    public SwipeDragCallback(Listener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Long-press drag is off, so drags come only from the handle's touch.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only UP and DOWN are allowed. A swipe flag of 0 rules out swiping entirely.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

        final int swipeFlags = 0;

        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Reports each hop as the dragged row passes over another one. Returning true tells
     * ItemTouchHelper the move was applied, so it keeps tracking from the new position.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // swiping is disabled, nothing to do
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs once the dragged row has settled; the listener is told here through onItemClear,
        // so the end of a drag maps to onItemClear.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof CheckListAdapter.ItemViewHolder) {
            CheckListAdapter.ItemViewHolder myViewHolder = (CheckListAdapter.ItemViewHolder) viewHolder;
            listener.onItemClear(myViewHolder);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A non-idle state means a drag has started, which maps to onItemSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof CheckListAdapter.ItemViewHolder) {
                CheckListAdapter.ItemViewHolder myViewHolder = (CheckListAdapter.ItemViewHolder) viewHolder;
                listener.onItemSelected(myViewHolder);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

}
