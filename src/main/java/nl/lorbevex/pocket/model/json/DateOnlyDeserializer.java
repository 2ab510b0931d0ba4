/*
 * Gson hook that turns a JSON day string into a Date; a string that does not parse becomes a
 * JsonParseException, which fails the Gson read.
 */
package nl.lorbevex.pocket.model.json;

import android.annotation.SuppressLint;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads "yyyy-MM-dd" dates as midnight in the device's time zone.
 */
public class DateOnlyDeserializer implements JsonDeserializer<Date> {
    @SuppressLint("SimpleDateFormat")
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
        try {
            // parse reads from the start of the text and ignores what follows, so text with a time
            // part after the day still gives midnight of that day.
            return new SimpleDateFormat("yyyy-MM-dd").parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
