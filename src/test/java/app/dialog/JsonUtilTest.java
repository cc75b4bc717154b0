package app.dialog;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void readsAndRewritesCategoriesAsTheCategoryDialogDoes() {
        JSONArray items = JsonUtil.parseJsonArray("[{\"category_id\":\"7\",\"is_view\":\"Y\",\"sub_count\":3,\"memo\":null}]");
        JSONObject category = JsonUtil.getJsonObjectAt(items, 0);

        assertEquals("7", JsonUtil.getString(category, "category_id"));
        assertEquals(3, JsonUtil.getIntOr(category, "sub_count", 0));
        assertEquals("", JsonUtil.getString(category, "memo"));

        JsonUtil.replaceValue(category, "is_view", "N");
        JsonUtil.putValue(category, "order", 2);
        assertEquals("N", JsonUtil.getString(category, "is_view"));
        assertEquals(2, JsonUtil.getInt(category, "order"));
    }

    @Test
    public void fallsBackOnBadJsonMissingKeysAndWrongTypes() {
        assertNull(JsonUtil.parseJsonObject("{\"returnMessage\":"));
        assertNull(JsonUtil.parseJsonArray("[1,"));
        assertNull(JsonUtil.getJsonObjectAt(new JSONArray(), 0));
        assertNull(JsonUtil.getJsonObjectAt(JsonUtil.parseJsonArray("[1]"), 0));

        JSONObject json = JsonUtil.parseJsonObject("{\"sub_count\":\"many\"}");
        assertEquals(5, JsonUtil.getIntOr(json, "sub_count", 5));
        assertEquals(Integer.MIN_VALUE, JsonUtil.getInt(json, "missing"));
        assertEquals("none", JsonUtil.getStringOr(json, "missing", "none"));
        assertEquals("none", JsonUtil.getStringOr(null, "sub_count", "none"));
    }
}
