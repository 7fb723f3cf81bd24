/*
 * Runs a pull parse over a UTF-8 stream and hands each start tag whose lower-cased name is
 * registered in ParserPool to that parser. The registered parser consumes events up to its own end
 * tag, after which the loop here continues. Unregistered tags are walked past, so their children
 * can still be dispatched. Parsers must be put into ParserPool before parseXML is called.
 */
package com.meldevex.android.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {
	private XmlPullParser mParser;
	public String mMime;

	public XMLParser() {
		mParser = Xml.newPullParser();
	}

	public void parseXML(InputStream is) {
		try {
			mParser.setInput(is, "UTF-8");

			int eventType = mParser.getEventType();
			ParseListener pl;

			// The loop ends at END_DOCUMENT; an XML error or a stream failure stops the whole
			// parse, keeping whatever the listeners have already stored.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					pl = ParserPool.getParser(mParser.getName().toLowerCase());
					
					if(pl != null) {
						pl.parse(mParser);
					}
					break;
				}

				eventType = mParser.next();
			}
		}  catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Implemented by each tag parser; parse is called with the parser positioned on the start tag
	 * that selected it.
	 */
	public static interface ParseListener {
		public void parse(XmlPullParser parser);
	}
}
