/*
 * Builds one WebsiteItem from the element named mMime by filling key, label, address and type from
 * its child elements. It appends the item to the shared list when the element closes, and control
 * then returns to XMLParser after that end tag.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebsiteItemParser extends BasicParser {
	/**
	 * The item under construction; a new one is made on each mMime start tag.
	 */
	private WebsiteItem mCurrItem;

	public WebsiteItemParser(String mime, ArrayList<DataItem> items) {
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
							mCurrItem = new WebsiteItem();
						}
						else {
							// With mMime site, the input <site><label>News</label></site> creates
							// one item whose mLabel is News and adds it when </site> arrives.
							setDataItemValue(parser);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().toLowerCase().equals(mMime)) {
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
			} else if (tag.equals("label")) {
				mCurrItem.mLabel = parser.nextText();
			} else if (tag.equals("address")) {
				mCurrItem.mAddress = parser.nextText();
			} else if (tag.equals("type")) {
				mCurrItem.mType = parser.nextText();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
