/*
 * Converts Java values to org.json objects for serialising, and parses JSON object text back into
 * a HashMap.
 */
package com.fennelia.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON through Android's org.json.
 */
public class Json {

	/**
	 * Returns an object whose toString() is the JSON text of value: maps (nested too), strings,
	 * numbers and booleans.
	 */
	public static Object toJson(Object value) {
		// Maps use the JSONObject constructor, which also converts nested maps; other values go
		// through wrap.
		return value instanceof Map ? new JSONObject((Map<?, ?>) value) : JSONObject.wrap(value);
	}

	/**
	 * Reads a JSON object into a Map of its top-level keys. Nested objects and arrays stay
	 * JSONObject and JSONArray, and null stays JSONObject.NULL.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			JSONObject object = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, object.get(key));
			}
			// A type that a HashMap does not fit makes the cast throw ClassCastException.
			return type.cast(map);
		} catch (JSONException e) {
			// Malformed or non-object text, such as [1], becomes IllegalArgumentException carrying
			// the parse error.
			throw new IllegalArgumentException(e);
		}
	}
}
