package callbacks;

import app.model.MenuItemSink;

public interface MenuCallback {
    /**
     * All menu fields arrive as strings, is_board included, exactly as read from the XML text.
     */
    void onMenuSelected(String title, String mid, String is_board, String sData, String boardUrl, MenuItemSink sink);
}
