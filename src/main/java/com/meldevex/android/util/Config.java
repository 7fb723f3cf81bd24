/*
 * Holds two mutable flags; Consts reads OTHER_MARKET once when it loads.
 */
package com.meldevex.android.util;

public class Config {
    public static boolean mIsInChina =  true;
    public static boolean OTHER_MARKET =  false;
}
