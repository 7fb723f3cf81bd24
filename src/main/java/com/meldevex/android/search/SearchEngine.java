package com.meldevex.android.search;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The search engine class.
 * <p>
 * This class sends keyword to database via query handler, gets data from database
 * and store in a list.
 * <p>
 * Associate the search engine instance with the query listener to get the data the
 * search engine get from database.
 * 
 *
 */
public class SearchEngine {
	
	
	
	public interface OnQueryListener {
		
		void onQueryCompleted(List<GenericResultItem> items, GenericSearchType type);
	}
	
	private Context mContext;
	public AsyncQueryHandler mQueryHandler = null;
	/**
	 * Static, so tokens only grow and stay unique across every engine instance.
	 */
	private static int mToken = 0;
	private LinkedList<Integer> mCancelQueue = new LinkedList<Integer>();
	private LinkedList<Integer> mProcessQueue = new LinkedList<Integer>();
	private String mKeyword;
	private HashMap<String, GenericSearchType> mSearchTypes = new HashMap<String, GenericSearchType>();
	/**
	 * If a registered type has this mime, only that type is queried. Otherwise startQuery queries
	 * every registered type.
	 */
	private String mCurrentSearchType = "all";
	private OnQueryListener mListener;
	
	public SearchEngine(Context cx) {
		mContext = cx;
		mQueryHandler = new QueryHandler(mContext.getContentResolver());	
	}

	public GenericSearchType getSearchType(String mime) {
		return mSearchTypes.get(mime);
	}
	
	/**
	 * Running queries are not cancelled. Their tokens are no longer in process, so their results
	 * are dropped.
	 */
	public void clearAllData() {
		mCancelQueue.clear();
		mProcessQueue.clear();
		mSearchTypes.clear();
	}
	
	/**
	 * This function should be called with calling setOnQueryListener<br>
	 * together, <br>
	 * to get the data that the search engine get from database.
	 * 
	 * @param keyword
	 */
	public void sendQueryMsg(String keyword) {
		mKeyword = keyword == null ? "" : keyword;

		cancelQuery();
		startQuery(mKeyword);
	}
	
	private void startQuery(String keyword) {
		if(null != mSearchTypes){
			if(mSearchTypes.containsKey(mCurrentSearchType)){
				GenericSearchType st = mSearchTypes.get(mCurrentSearchType);
				if (null != st) {
					mProcessQueue.add(mToken);
					st.startQuery(mToken++, mQueryHandler, keyword);
				}
			} else {
				// Each type gets its own token, so one keyword can start several queries at once.
				for(GenericSearchType st : mSearchTypes.values()){
					if(null != st){
						mProcessQueue.add(mToken);
						st.startQuery(mToken++, mQueryHandler, keyword);
					}
				}
			}
		}
	}
	
	public void setSearchType(String type) {
		mCurrentSearchType = type;
	}
	
	public void registerSearchType(GenericSearchType st) {
		mSearchTypes.put(st.getMime(), st);
	}
	
	/**
	 * Tokens move to mCancelQueue so that a result arriving after cancellation can be recognised
	 * and dropped.
	 */
	public void cancelQuery() {
		if(mQueryHandler != null){
			for (int i : mProcessQueue) {
				mQueryHandler.cancelOperation(i);
				mCancelQueue.add(i);
			}
			mProcessQueue.clear();
			return;
		}
		return;
	}

	public void setOnQueryListener(OnQueryListener ol) {
		mListener = ol;
	}
	
	/**
	 * This class is used to communicate with database via APIs.
	 * Override the onQueryComplete() method to retrieve items
	 * from the cursor that the system gave.
	 * 
	 *
	 */
	class QueryHandler extends AsyncQueryHandler{

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			// a token that clearAllData dropped is stale too, even if a type of its mime is registered
			if (mCancelQueue.contains(token) || !mProcessQueue.contains(token)) {
				// new Integer makes this remove(Object). remove(int) would remove by index
				// instead.
				mCancelQueue.remove(new Integer(token));
				if (null != cursor) {
					cursor.close();
				}
				return;
			}
			
			mProcessQueue.remove(new Integer(token));
			// The cookie must be a String, or this cast throws ClassCastException.
			Log.e("token,cookie", token+(String) cookie);
			if(null != mSearchTypes && null != cursor){
				// The cookie selects the search type, so it must equal a registered mime.
				GenericSearchType st = mSearchTypes.get(cookie);
				if(null != st){
					List<GenericResultItem> items = st.onCursorExtractor(cursor);
					if(null != mListener) {
						mListener.onQueryCompleted(items, st);
					}
				}
				cursor.close();
			}
		}
	}
}
