/*
 * Builds an insertion-ordered map with string keys from one flat argument list.
 */
package com.fennelia.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilMap {

	/**
	 * A map from alternating keys and values: toMap("a", 1, "b", 2) gives {a=1, b=2}.
	 */
	public static Map<String, Object> toMap(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// The i + 1 bound drops an unpaired last key: toMap("a", 1, "b") gives {a=1}.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}
}
