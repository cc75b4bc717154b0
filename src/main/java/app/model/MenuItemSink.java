package app.model;

import app.dialog.JsonUtil;

import org.json.JSONObject;

/**
 * The result of a sign-in: the session id and the message of the login answer.
 */
public class MenuItemSink {
    public String sessionId;
    public String returnMessage;

    /**
     * Only returnMessage is set here; sessionId keeps whatever value it already had.
     */
    public void parse(String response) {
        JSONObject json = JsonUtil.parseJsonObject(response);
        // Null when the response cannot be read as a JSON object; "" when it has no returnMessage.
        returnMessage = json == null ? null : JsonUtil.getStringOr(json, "returnMessage", "");
    }
}
