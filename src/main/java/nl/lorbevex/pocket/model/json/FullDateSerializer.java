/*
 * Gson adapter for Date in both directions: Dates.getIsoDate produces the text form, and reading
 * parses it back with a general time zone pattern.
 */
package nl.lorbevex.pocket.model.json;

import android.annotation.SuppressLint;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.lorbevex.pocket.util.Dates;

/**
 * Full date-times in the form of Dates.getIsoDate, e.g. "2014-06-12T07:00:00GMT+00:00". Reading
 * takes any zone of the form GMT+hh:mm.
 */
public class FullDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(Dates.getIsoDate(src));
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
        try {
            // The letter z accepts a zone such as GMT+02:00 when parsing, so 09:00:00GMT+02:00
            // reads as the same instant as 07:00:00GMT+00:00. A new format is made on each call
            // because SimpleDateFormat keeps state between calls.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
