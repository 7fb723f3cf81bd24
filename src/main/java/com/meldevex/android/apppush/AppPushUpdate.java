/*
 * Downloads a push list as XML on a background thread, parses it into the shared AppPush, and,
 * when its publish time differs from the stored one, replaces every row whose category starts with
 * the apppush prefix and deletes the icon directory. Each new package gets a row marked "no_icon".
 * Icons are then fetched one at a time in a chain: MSG_REQUEST_PIC runs requestPictures, which
 * requests the first marked row's PNG, and parsePicture stores it, clears the mark and posts
 * MSG_REQUEST_PIC again. mUpdating blocks overlapping runs and is cleared on network errors, on an
 * unchanged publish time, on a failed store or when no marked row is left. mRequestingPicture
 * carries the package from the request to its response.
 */
package com.meldevex.android.apppush;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.meldevex.android.http.HttpClientFactory;
import com.meldevex.android.http.HttpTransport;
import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.Consts;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.IOUtil;
import com.meldevex.android.util.Utils;
import com.meldevex.android.xmlparser.AppPush;
import com.meldevex.android.xmlparser.AppPushItem;
import com.meldevex.android.xmlparser.AppPushParser;
import com.meldevex.android.xmlparser.ParserPool;
import com.meldevex.android.xmlparser.XMLParser;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;

import java.io.ByteArrayInputStream;

import org.apache.http.client.HttpClient;

public class AppPushUpdate implements HttpTransport.ReceiveDataListener {
    private Context mContext;

	public AppPushUpdate(Context context) {
		mContext = context;
	    mUpdating = false;

		mXMLParser = new XMLParser();
		initHttpClient();
		// Registers the parser in ParserPool under "apppush"; update re-registers it after each
		// pool clean.
		initAppPushItemParser();
	}

	private void initHttpClient() {
		mHttpClient = HttpClientFactory.newInstance(Consts.CONNECTION_TIMEOUT);
		mHttpTransport = new HttpTransport(mHttpClient);
		mHttpTransport.setReceiveDataListener(this);
    }
	
    private void initAppPushItemParser() {
    	// The null checks mean the AppPush and its parser are created only once per instance.
    	if(mAppPush == null) {
    		mAppPush = new AppPush();
    	}
        
        if(mAppPushParser == null) {
        	mAppPushParser = new AppPushParser("apppush", mAppPush, null);
        	ParserPool.put("apppush", mAppPushParser);
        }
    }
   
    /**
     * HttpTransport calls this for each response; the mime value given to requestByGet picks the
     * branch.
     */
    @Override
    public void receive(byte[] data, int mime) {
        // 0: push list XML, 1: icon PNG
        switch (mime) {
            case HttpTransport.RECEIVE_DATA_MIME_STRING:
            	parseXML(data);
                break;
            case HttpTransport.RECEIVE_DATA_MIME_PICTURE:
            	parsePicture(data);
            	break;
            default:
                break;
        }
    }
    
    private void parseXML(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        mXMLParser.parseXML(is);
        // Runs only after parsing, because it reads the publish time, items and version code from
        // mAppPush.
        updateAppPushItemDB();
    }
    
    public void update() {
    	// A call made while a run is in progress does nothing.
    	if(!mUpdating) {
    		mUpdating = true;
    		
        	mAppPush.release();
        	// clean empties the whole pool, so the apppush parser has to be put back before the
        	// request.
        	ParserPool.clean();
    		ParserPool.put("apppush", mAppPushParser);
        	
    		requestByGet(Consts.APP_PUSH_URL, HttpTransport.RECEIVE_DATA_MIME_STRING);
    	}
    }
   
    private void requestByGet(final String url, final int recType) {
    	// Each request gets its own thread so the network call leaves the caller's thread free;
    	// results come back through mHandler.
    	Thread task = new Thread("ProgressableTask") {
            @Override
            public void run() {
                Utils.request(mContext, mHttpTransport, mHandler, url, recType);
            }
        };
        task.start();
    }
    
    private void requestPictures() {
    	Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
    	String selection = "category LIKE 'meldevex.key.apppush%' AND type=?";
    	String[] selectionArgs = new String[]{
    		    "no_icon"
    	};
		Cursor c = mContext.getContentResolver().query(uri, null, selection, selectionArgs, null);
		
		if(c != null) {		
			String pkg = null;
	        if(c.moveToNext()) {
	        	// Column 3 is data1, which holds the package name written by updateAppPushItemDB.
	        	pkg = c.getString(3);
	        }   
	        
	        c.close();
	        
	        // No marked row left means every icon has been fetched, which ends the run.
	        if(pkg != null) {
	        	mRequestingPicture = pkg;
	        	String url = buildRequestPictureUrl(pkg);
	        	requestByGet(url, HttpTransport.RECEIVE_DATA_MIME_PICTURE);
	        } else {
	        	mUpdating = false;
	        }
		}
    }
    
    private void updateDownloadPicInDB(String pkg) {
    	Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
    	String selection = "data1=?";
    	String[] selectionArgs = {
    			pkg
    	};
		Cursor c = mContext.getContentResolver().query(uri, null, selection, selectionArgs, null);
		
		if(c != null) {		
			Data data = null;
	        // When several rows share the package, only the last one is kept and updated.
	        while(c.moveToNext()) {
	        	String cate = c.getString(1);
	        	String type = c.getString(2);	   
	        	String data1 = c.getString(3);	
	        	String data2 = c.getString(4);	        			
	        	String data3 = c.getString(5);	        			
	        	String sync = c.getString(6);	        			
	        	int sort = c.getInt(7);
	        	data = new Data(cate, type, data1, data2, data3, sync, sort);
	        }   
	        
	        c.close();
	        
	        if(data != null) {
	        	// Clearing "no_icon" is what stops requestPictures from choosing this row again.
	        	data.type = "";
	            DataOperator.updateData(mContext, data.data1, data);
	        }
		}
    }
    
    private void parsePicture(byte[] data) {
    	// Empty names, and names holding '/', '\\' or NUL, are not handed to storeAppPushIcon; the
    	// next request is still posted.
    	if(!TextUtils.isEmpty(mRequestingPicture) && !hasPathSeparator(mRequestingPicture)) {
    		if(Utils.storeAppPushIcon(data, mRequestingPicture)) {
    			updateDownloadPicInDB(mRequestingPicture);
    		} else {
    			// the row keeps its mark for a later update; asking again now would not end
    			mUpdating = false;
    			return;
    		}
    	}
    	
    	mHandler.sendEmptyMessage(Consts.MSG_REQUEST_PIC);
    }
    
    /**
     * Returns false for null. For example "com.a.b" gives false and "com.a/b" gives true.
     */
    private static boolean hasPathSeparator(String name) {
    	return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
    			|| name.indexOf('\0') >= 0);
    }
    
    private String buildRequestPictureUrl(String pkg) {
    	return String.format(Consts.APP_PUSH_URL_REQUEST_PICTURE, pkg);
    }
    
    private void updateAppPushItemDB() {  	
    	String publishTime = AppPreferenceManager.getAppPublishTime(mContext);
    	
        // Example: stored "A" and parsed "B" rebuilds the rows and starts the icon chain, while
        // equal values just end the run.
        if(!publishTime.equals(mAppPush.mPublishTime)) {
        	cleanAppPushItemFromDB();
        	cleanAppPushItemIcons();
        	
        	if(mAppPush.mItems != null && mAppPush.mItems.size() != 0) {
	    		// One Data object is reused, and every field is set again before each insert.
	    		Data data = new Data();
	    		for(AppPushItem app : mAppPush.mItems) {
	    			// isInDB also skips a package listed twice, because the first copy has already
	    			// been inserted.
	    			if(!hasPathSeparator(app.mPkg) && !isInDB(app.mPkg)) {       				
	    				// A cate of "game" gives "meldevex.key.apppushgame", which the LIKE
	    				// 'meldevex.key.apppush%' queries match.
	    				data.category = "meldevex.key.apppush" + app.mCate;
	    				data.data1 = app.mPkg;
	    				data.data2 = app.mUrl;
	    				data.data3 = app.mTitle;
	    				data.sync = "0";
	    				data.type = "no_icon";
	    				data.sort = 9;
	    				
	    				Log.e("data", data.data3 + data.sort);
	    				
	    				DataOperator.insertNewData(mContext, data);
	    			}
	    		}
        	}
    		
        	// Saving the new publish time makes the next run with the same list take the else
        	// branch.
        	AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_APP_PUBLISH_TIME, mAppPush.mPublishTime);
			mHandler.sendEmptyMessage(Consts.MSG_REQUEST_PIC);
        }  else {
        	mUpdating = false;
        }
        
        // Runs in both branches, including when nothing changed.
        Utils.checkNewVersion(mContext, mAppPush.mVersionCode);
    }
    
    private boolean isInDB(String pkg) {
    	Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
    	String selection = "data1=?";
    	String[] selectionArgs = new String[]{
    		    pkg
    	};
		Cursor c = mContext.getContentResolver().query(uri, null, selection, selectionArgs, null);
		
		// A null cursor counts as not present.
		if(c == null) {		
			return false;
		} else if(c.getCount() != 0) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
    }
    
    private void cleanAppPushItemFromDB() {
    	Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
    	String selection = "category LIKE 'meldevex.key.apppush%'";
    	mContext.getContentResolver().delete(uri, selection, null);
    }
    
    private void cleanAppPushItemIcons() {
    	IOUtil.delete(Consts.APP_PUSH_ICON_DIR);
    }
    
    /**
     * Built without a Looper argument, so it is bound to the looper of the thread that constructs
     * this object, and messages are handled there.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Consts.MSG_NETWORK_ERROR:
                	mUpdating = false;
                    break;
                case Consts.MSG_NONETWORK:
                	mUpdating = false;
                    break;  
                case Consts.MSG_REQUEST_PIC:
                	// request the next missing icon
                	requestPictures();
                	break;
                default:
                    break;
            }
        }
    };
   
    private HttpClient mHttpClient;
    private HttpTransport mHttpTransport;
    private XMLParser mXMLParser;
    private AppPush mAppPush;
    private AppPushParser mAppPushParser;
    public boolean mUpdating;
    /**
     * Package whose icon request is in flight; parsePicture reads it when the bytes arrive.
     */
    public String mRequestingPicture;
    
    /**
     * Drops the parsed content and parser references; the HTTP client and handler are kept.
     */
    public void release() {
    	mAppPush.release();
    	mAppPush = null;
    	mXMLParser = null;
    	mAppPushParser = null;
    }
}
