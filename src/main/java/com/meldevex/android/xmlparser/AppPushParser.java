/*
 * Reads an app-push block into the AppPush passed at construction; the shared item list given to
 * the base class is not used by this parse. parse walks events from the current tag until the end
 * tag named mMime. Each start tag goes to setDataValue, which stores header text, starts a new
 * AppPushItem on app, or fills the current item, and each app end tag appends that item.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppPushParser extends BasicParser {
	private AppPush mAppPush;
	/**
	 * The app element being filled; replaced on each app start tag and appended on its end tag.
	 */
	private AppPushItem mItem;
	
	public AppPushParser(String mime, AppPush am, ArrayList<DataItem> items) {
		super(mime, items);
		mAppPush = am;
	}

	@Override
	public void parse(XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();

			loop:
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Leaf tags are read with nextText, which leaves the parser on their end tag;
					// the next() below steps past it, so only container end tags such as app or
					// the mime tag reach the END_TAG case.
					setDataValue(parser);
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().toLowerCase().equals(mMime)) {
						break loop;
					}
					else if (parser.getName().toLowerCase().equals("app")) {
						// A later app start tag creates a new object, so entries already added are
						// not overwritten.
						mAppPush.mItems.add(mItem);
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

	private void setDataValue(XmlPullParser parser) {
		String tag = parser.getName().toLowerCase();

		try {
			if (tag.equals("version")) {
				mAppPush.mVersionCode = parser.nextText();
			} else if (tag.equals("publish_time")) {
				mAppPush.mPublishTime = parser.nextText();
			} else if (tag.equals("app")) {
				mItem = new AppPushItem();
			} else if (tag.equals("cate")) {
				mItem.mCate = parser.nextText();
			} else if (tag.equals("pkg")) {
				mItem.mPkg = parser.nextText();
			} else if (tag.equals("title")) {
				mItem.mTitle = parser.nextText();
			} else if (tag.equals("url")) {
				mItem.mUrl = parser.nextText();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
