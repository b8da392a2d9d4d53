/*
 * Builds the Gson for the web API with one extra adapter, so fields declared as the abstract
 * SerializedAddress survive a round trip. Writing emits the concrete subclass's fields, including
 * its tag, and reading dispatches on that tag. Each create call returns a new Gson instance.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** The Gson used on both ends of the web API: SerializedAddress goes by its {@code type} tag. */
public final class WebApiGson {
    private WebApiGson() {
    }

    public static Gson create() {
        return new GsonBuilder()
                .registerTypeAdapter(SerializedAddress.class, new AddressAdapter())
                .create();
    }

    /**
     * Registered with registerTypeAdapter for SerializedAddress exactly, not its hierarchy.
     * Delegating to a concrete class in either direction therefore uses Gson's reflective adapter
     * and never loops back here.
     */
    static class AddressAdapter implements JsonSerializer<SerializedAddress>, JsonDeserializer<SerializedAddress> {
        @Override
        public JsonElement serialize(SerializedAddress src, Type typeOfSrc, JsonSerializationContext context) {
            // Serialize as the concrete class; its inherited "type" field carries the tag.
            return context.serialize(src, src.getClass());
        }

        @Override
        public SerializedAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject o = json.getAsJsonObject();
            // A missing or JSON-null type falls to the default branch and throws, as does any
            // unknown tag; a non-object element already fails at getAsJsonObject.
            String type = o.has("type") && !o.get("type").isJsonNull() ? o.get("type").getAsString() : "";
            switch (type) {
                case SerializedAddress.TYPE_LIME:
                    return context.deserialize(o, SerializedLimeAddress.class);
                case SerializedAddress.TYPE_CUSTOM:
                    return context.deserialize(o, SerializedCustomAddress.class);
                case SerializedAddress.TYPE_EMPTY:
                    // The empty kind has nothing beyond its tag, so nothing else is read.
                    return new SerializedEmptyAddress();
                default:
                    throw new JsonParseException("unknown address type: " + type);
            }
        }
    }
}
