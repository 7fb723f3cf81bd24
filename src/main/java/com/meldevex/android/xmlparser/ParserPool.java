/*
 * Process-wide registry that maps a lower-cased tag name to the parser XMLParser should call for
 * it; a repeated put replaces the earlier parser, and clean empties the registry.
 */
package com.meldevex.android.xmlparser;

import java.util.HashMap;

public class ParserPool {
	private static HashMap<String, BasicParser> mParsers = new HashMap<String, BasicParser>();
	
	public static void put(String key, BasicParser value) {
		mParsers.put(key, value);
	}
	
	public static BasicParser getParser(String key) {
		return mParsers.get(key);
	}
	
	public static void clean() {
		mParsers.clear();
	}
}
