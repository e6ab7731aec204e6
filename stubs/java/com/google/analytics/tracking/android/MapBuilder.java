// Plain stand-in for Google Analytics v3's MapBuilder (that library is served by no registry).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds the map of a hit to send; the fields given are kept under plain names. */
public class MapBuilder
{
	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, Object value)
	{
		if (value != null) map.put(key, String.valueOf(value));
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		return new MapBuilder().set("type", "event").set("category", category).set("action", action)
				.set("label", label).set("value", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label)
	{
		return new MapBuilder().set("type", "timing").set("category", category)
				.set("interval", intervalInMilliseconds).set("name", name).set("label", label);
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(map);
	}
}
