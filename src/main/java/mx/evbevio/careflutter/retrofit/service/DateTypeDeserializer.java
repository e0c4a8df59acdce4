/*
 * Gson deserializer that turns a JSON string into a Date by trying each pattern in LIST in order
 * until one parses.
 */
package mx.evbevio.careflutter.retrofit.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeDeserializer
        implements JsonDeserializer<Date> {
  /**
   * The first pattern that parses wins, so day-first forms come before month-first ones and
   * "03/04/2020 1:05 PM" reads with 03 as the day.
   */
  public static final String[] LIST = {
          "dd/MM/yyyy hh:mm:ss a",
          "dd/MM/yyyy h:mm:ss a",
          "dd/MM/yyyy hh:mm a",
          "dd/MM/yyyy h:mm a",
          "MM/dd/yyyy h:mm:ss a",
          "MM/dd/yyyy hh:mm:ss a",
          "h:mm a",
          "hh:mm a",
          "dd/MM/yyyy",
          "h:mm:ss a",
          "hh:mm:ss a",
  };

  @Override
  public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Date value = null;
    for (String format: LIST){
      // getDateFromString returns null on any parse failure. A match ends the loop, and no match
      // leaves null as the result.
      value = DateUtils.getDateFromString(json.getAsString(),format);
      if(value != null){
        break;
      }
    }
    return value;
  }
}
