/*
 * Turns the API's JSON into a WriteResult by field names.
 */
package app.json;

import app.model.WriteResult;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads the API's answer into a WriteResult.
 */
public class WriteResultAdapter implements JsonDeserializer<WriteResult> {
    @Override
    public WriteResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A new default Gson is used instead of context, which would hand WriteResult back to this
        // same adapter if it is registered for that type.
        return new Gson().fromJson(json, WriteResult.class);
    }
}
