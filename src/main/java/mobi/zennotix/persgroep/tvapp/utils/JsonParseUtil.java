package mobi.zennotix.persgroep.tvapp.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

/**
 * Utility class to parse Json representations into the input generic object.
 * The object type / class in which the parsing should result in is needed, otherwise the system isn't able to know which object type it should cast the parsed Json into.
 */
public class JsonParseUtil<T> {

    public static final String LOG_TAG = JsonParseUtil.class.getSimpleName();

    /**
     * Every Date is written through DateUtil's ISO 8601 formatter in DEFAULT_TIMEZONE.
     */
    private static final JsonSerializer<Date> gsonDateSerializer = new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date theDate, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(DateUtil.iso8601StringFromDate(theDate));
        }
    };

    private static final JsonDeserializer<Date> gsonDateDeserializer = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // An empty or unparseable date string becomes a null field, because DateUtil swallows
            // the error instead of failing the whole parse.
            return DateUtil.dateFromIso8601String(json.getAsString());
        }
    };

    /**
     * Both adapters are registered for Date, so reading and writing share one format.
     */
    private static final Gson GSON =
            new GsonBuilder().registerTypeAdapter(Date.class, gsonDateSerializer)
                    .registerTypeAdapter(Date.class, gsonDateDeserializer)
                    .create();

    /**
     * Parses the input jsonString to an object of the class type provided as argument
     *
     * @param inJsonString JSON string reprensentation
     * @param classOfT     The class object of T we want to parse into
     * @return T The object in which the JSON string was parsed
     */
    public T parseJson(String inJsonString, Class<T> classOfT) {
        // Any exception, including malformed JSON, is logged and turned into null, so callers must
        // check for null.
        T parsedObject;

        try {
            parsedObject = GSON.fromJson(inJsonString, classOfT);
        } catch (Exception theException) {
            Log.e(LOG_TAG, "JSON Parse error.", theException);
            parsedObject = null;
        }
        return parsedObject;
    }
    /**
     * Closes the reader in every case, so the caller must not reuse it; close failures are
     * ignored.
     */
    public T parseJson(JsonReader reader, Class<T> classOfT) {
        T parsedObject;

        try {
            parsedObject = GSON.fromJson(reader, classOfT);
        } catch (Exception theException) {
            Log.e(LOG_TAG, "JSON Parse error.", theException);
            parsedObject = null;
        } finally {
            try {
                reader.close();
            } catch (Throwable ignore) {
            }
        }
        return parsedObject;
    }

    /**
     * Parses the input jsonString into an array of objects for the given type.
     *
     * @param inJsonString JSON string representation
     * @param typeToken    The type of the list to parse into
     */
    public List<T> parseJsonList(final String inJsonString, final TypeToken typeToken) {
        List<T> temp = null;

        try {
            temp = GSON.fromJson(inJsonString, typeToken.getType());
        } catch (Exception theException) {
            Log.e(LOG_TAG, "Error while parsing an array.", theException);
        }

        return temp;
    }

    /**
     * Same rules as the string version, and the reader is always closed afterwards.
     */
    public List<T> parseJsonList(final JsonReader reader, final TypeToken typeToken) {
        List<T> temp = null;

        try {
            temp = GSON.fromJson(reader, typeToken.getType());
        } catch (Exception theException) {
            Log.e(LOG_TAG, "Error while parsing an array.", theException);
        } finally {
            try {
                reader.close();
            } catch (Throwable ignore) {
            }
        }

        return temp;
    }
}
