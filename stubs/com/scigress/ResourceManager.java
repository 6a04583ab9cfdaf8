// Stand-in for the host application's localised text resources (see README, "Stand-ins").
package com.scigress;

import java.util.Map;

/** A small built-in string map; an unknown key maps to itself. */
public class ResourceManager {
	private static final Map<String, String> m_texts = Map.of(
			"GDI_WATCHER_MESSAGE", "The application is using a very large number of graphics objects.\n"
					+ "Close some windows to keep the system responsive.",
			"GDI_WATCHER_TITLE", "Graphics resources running low");

	public static String getResource(String key) {
		return m_texts.getOrDefault(key, key);
	}

	public static String getString(String key) {
		return m_texts.getOrDefault(key, key);
	}
}
