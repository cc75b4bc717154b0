package f5;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import d5.CellItem;

/**
 * The chat's local store: the cell items of each channel, kept as JSON under the channel key.
 */
public class ChatRepository {
    private SharedPreferences prefs;

    public ChatRepository(Context context) {
        prefs = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
    }

    public ArrayList<CellItem> getCellItems(String channelKey) {
        String json = prefs.getString("cells_" + channelKey, null);
        // A channel with nothing stored yet gives a new empty list, never null.
        if (json == null) {
            return new ArrayList<>();
        }
        // Each call parses the JSON again, so callers get their own list, and changing it does not
        // change what is stored.
        return new Gson().fromJson(json, new TypeToken<ArrayList<CellItem>>() {}.getType());
    }
}
