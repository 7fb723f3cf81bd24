package com.meldevex.android.http;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

/**
 * A simple class that keeps track of the maximum number of connections of 
 * one route that may be made in parallel. The HttpClient maintains a pool 
 * of httpConnections for reuse. 
 */
class MeldevexConnPerRoute implements ConnPerRoute {
	
	/**
	 * Fixed when the object is built; one value covers all routes.
	 */
	private final int mMaxPerRoute;
	
	/** Instantiate a new MeldevexConnPerRoute that will allow
	 * the given number of connections per route to be made. 
	 */
	MeldevexConnPerRoute (final int maxPerRoute) {
		mMaxPerRoute = maxPerRoute;
	}

	/** Instantiate a new MeldevexConnPerRoute with a default of 20 per route. 
	 */
	MeldevexConnPerRoute () {
		this(20);
	}

	/**
	 * Every route gets the same limit, because the route argument is never read.
	 */
	public int getMaxForRoute(HttpRoute route) {
		return mMaxPerRoute;
	}
	
} // class MeldevexConnPerRoute
