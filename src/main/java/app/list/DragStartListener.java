/*
 * Lets the adapter pass a row's holder on when that row's drag handle is pressed.
 */
package app.list;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
