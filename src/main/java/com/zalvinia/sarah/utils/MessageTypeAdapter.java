/*
 * Turns a JSON message into a Message with a private Gson, then uses the type string to choose a
 * Data subclass and parses the data member into it. The static Gson is built once, with a date
 * pattern, an Integer reader that yields 0 on unreadable values, and a List reader that parses
 * each element through the same Gson. DateTimeSerializer writes dates in UTC using the same
 * pattern that Gson reads.
 */
package com.zalvinia.sarah.utils;

import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Areas;
import com.zalvinia.sarah.data.Categories;
import com.zalvinia.sarah.data.Category;
import com.zalvinia.sarah.data.CommandRunResult;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Devices;
import com.zalvinia.sarah.data.ErrorMessage;
import com.zalvinia.sarah.data.EventStatusResponse;
import com.zalvinia.sarah.data.GetResponse;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.PingResponse;
import com.zalvinia.sarah.data.RunResult;
import com.zalvinia.sarah.data.Updates;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessageTypeAdapter implements JsonDeserializer<Message> {

	/**
	 * This adapter is not registered here, so fromJson on Message inside deserialize does not call
	 * back into it.
	 */
	private static Gson gson;

	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		// An integer value that cannot be read, such as a non-numeric string, becomes 0 instead of
		// failing the whole parse.
		gsonBuilder.registerTypeAdapter(Integer.class, new JsonDeserializer<Integer>() {

			public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				int result = 0;
				try {
					result = json.getAsInt();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return result;
			}
		});
		// A raw List type yields an empty list, and a value that is not an array throws.
		gsonBuilder.registerTypeAdapter(List.class, new JsonDeserializer<List<?>>() {

			@Override
			public List<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				List<Object> list = new ArrayList<Object>();

				if (typeOfT instanceof ParameterizedType) {
					ParameterizedType parametrizedType = (ParameterizedType) typeOfT;
					Type[] types = parametrizedType.getActualTypeArguments();
					if (types != null && types.length > 0) {

						JsonArray array = json.getAsJsonArray();
						for (JsonElement obj : array) {
							// JSON null elements are skipped, so later items move up one index.
							if (!obj.isJsonNull()) {
								// This runs during parsing, after the static block has assigned
								// gson.
								Object item = gson.fromJson(obj, types[0]);
								list.add(item);
							}
						}
					}
				}

				return list;
			}
		});
		gson = gsonBuilder.create();
	}

	@Override
	public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonElement element;
		JsonObject object = json.getAsJsonObject();
		element = object.get("type");
		// The whole object is parsed first so that the common fields are set; data is then
		// replaced with the typed version.
		Message message = gson.fromJson(json, typeOfT);
		// Without a type field, the message is returned exactly as Gson read it.
		if (element != null) {
			String type = element.getAsString();
			Data data = null;

			element = object.get("data");
			if (element != null) {
				// An unknown type or a missing data member leaves data null, so the field Gson
				// filled stays as it was.
				if (type.equals("areas")) {
					data = gson.fromJson(element, Areas.class);
				} else if (type.equals("devices") || type.equals("device_updates")) {
					data = gson.fromJson(element, Devices.class);
				} else if (type.equals("area")) {
					data = gson.fromJson(element, Area.class);
				} else if (type.equals("device")) {
					data = gson.fromJson(element, Device.class);
				} else if (type.equals("category")) {
					data = gson.fromJson(element, Category.class);
				} else if (type.equals("categories")) {
					data = gson.fromJson(element, Categories.class);
				} else if (type.equals("get_database_response") || type.equals("get_status_response")) {
					data = gson.fromJson(element, Updates.class);
				} else if (type.equals("run_result")) {
					data = gson.fromJson(element, RunResult.class);
				} else if (type.equals("command_run_result")) {
					data = gson.fromJson(element, CommandRunResult.class);
				} else if (type.equals("status_response")) {
					data = gson.fromJson(element, EventStatusResponse.class);
				} else if (type.equals("get_response")) {
					data = gson.fromJson(element, GetResponse.class);
				} else if (type.equals("error")) {
					data = gson.fromJson(element, ErrorMessage.class);
				} else if (type.equals("ping_response")) {
					data = gson.fromJson(element, PingResponse.class);
				}

				if (data != null) {
					message.setData(data);
				}
			}
		}
		return message;
	}

	public static class DateTimeSerializer implements JsonSerializer<Date> {

		public DateTimeSerializer() {
		}

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// UTC is set on each call's formatter, so a date is written the same way whatever the
			// device's time zone.
			SimpleDateFormat sdf = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new JsonPrimitive(sdf.format(src));
		}
	}
}
