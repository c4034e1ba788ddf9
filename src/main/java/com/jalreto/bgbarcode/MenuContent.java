package com.jalreto.bgbarcode;

import java.util.HashMap;
import java.util.Map;

/**
 * The menu entries. Each item made is kept in ITEM_MAP under its id, so the last one made for an
 * id is the one found.
 */
public class MenuContent {

	public static final Map<String, MenuItem> ITEM_MAP = new HashMap<String, MenuItem>();

	public static class MenuItem {
		public final String id;
		public final String content;

		public MenuItem(String id, String content) {
			this.id = id;
			this.content = content;
			ITEM_MAP.put(id, this);
		}

		/** The text the menu list shows. */
		@Override
		public String toString() {
			return content;
		}
	}
}
