/*
 * Builds one Category from the element named mMime and adds it to the shared list when that
 * element closes. parse begins on the start tag handed over by XMLParser and creates a fresh
 * Category for the mMime tag. Each child start tag goes to setDataItemValue, which copies that
 * child's text into the matching field. Unlisted tags are ignored, and a parse error ends the
 * element without adding it.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.Category;
import com.meldevex.android.data.DataItem;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryParser extends BasicParser {
	/**
	 * The Category being built; replaced each time an mMime start tag is seen.
	 */
	private Category mCategory;

	public CategoryParser(String mime, ArrayList<DataItem> items) {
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
						// Tag names are lower-cased before the comparison, so mMime must be lower
						// case to match at all.
						if (parser.getName().toLowerCase().equals(mMime)) {
							mCategory = new Category();
						}
						else {
							setDataItemValue(parser);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().toLowerCase().equals(mMime)) {
							// Leaving the loop here hands control back to XMLParser, which
							// continues with the event after this end tag.
							mItems.add(mCategory);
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
			// Each branch reads the element's text with nextText, which also moves the parser onto
			// that element's end tag.
			if (tag.equals("title")) {
				mCategory.mLabel = parser.nextText();
			} else if (tag.equals("key")) {
				mCategory.mKey = parser.nextText();
			} else if (tag.equals("sort")) {
				// sort must be an integer. A non-number leaves the sort as it was.
				mCategory.mSort = Integer.parseInt(parser.nextText());
			}
			else if(tag.equals("parent")) {
				mCategory.mParent = parser.nextText();
			}
			else if(tag.equals("child")) {
				mCategory.mChild = parser.nextText();
			}
			else if(tag.equals("isparent")) {
				mCategory.mIsParent = parser.nextText();
			}
			else if(tag.equals("type")) {
				mCategory.mType = parser.nextText();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
