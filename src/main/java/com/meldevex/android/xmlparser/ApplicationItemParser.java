/*
 * Builds one ApplicationItem from the element named mMime and appends it to the shared list. parse
 * starts on the current start tag and creates the item when that tag's name matches mMime. Every
 * other start tag goes to setDataItemValue, and the matching end tag adds the item and hands
 * control back to the caller.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApplicationItemParser extends BasicParser {
	private ApplicationItem mCurrItem;

	public ApplicationItemParser(String mime, ArrayList<DataItem> items) {
		super(mime, items);
	}

	@Override
	public void parse(XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();

			loop:
				while (true) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().toLowerCase().equals(mMime)) {
							mCurrItem = new ApplicationItem();
						}
						else {
							setDataItemValue(parser);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().toLowerCase().equals(mMime)) {
							// The item is added only when its closing tag is reached; a parse
							// error before then leaves the list unchanged.
							mItems.add(mCurrItem);
							break loop;
						}
						break;
					}

					eventType = parser.next();
				}
		}  catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setDataItemValue(XmlPullParser parser) {
		String tag = parser.getName().toLowerCase();

		try {
			if (tag.equals("key")) {
				mCurrItem.mKey = parser.nextText();
			} else if (tag.equals("package")) {
				// A package text of com.a,com.b yields two entries; spaces around the commas are
				// kept as part of each name.
				String[] p = parser.nextText().split(",");
				
				if(p != null) {
					Collections.addAll(mCurrItem.mPackage, p);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
