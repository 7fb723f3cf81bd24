/*
 * Holds the key, label, address and type text of one website element; release has nothing to free.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

public class WebsiteItem extends DataItem {
	public String mKey;
	public String mLabel;
	public String mAddress;
	public String mType;
	
	@Override
	public void release() {
	}
}
