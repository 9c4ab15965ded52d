package com.dralelix.sdk.utils;

import android.util.Log;

/**
 * Gates every level except wtf on both the current level threshold and the enabled category bit
 * mask.
 */
public final class DQLog {
	/*
	 * It contains the static function that implement the logging modules,
	 * should be used in the whole DQSDK code for debugging.
	 */

	// Values for the various log severities
	public static final int DQLOG_OFF = 0x7fffffff;
	public static final int DQLOG_ASSERT = Log.ASSERT;
	public static final int DQLOG_ERROR = Log.ERROR;
	public static final int DQLOG_WARN = Log.WARN;
	public static final int DQLOG_INFO = Log.INFO;
	public static final int DQLOG_DEBUG = Log.DEBUG;
	public static final int DQLOG_VERBOSE = Log.VERBOSE;

	// Log Categories
	public static final int DQLOG_CATEGORY_GENERIC = 1 << 0;

	// Static
	private static int logLevel = DQLOG_VERBOSE;
	/**
	 * This is a bit mask: each category is one bit, and a message passes only if its category
	 * shares a bit with it.
	 */
	private static int enabledCategories = DQLOG_CATEGORY_GENERIC;

	/**
	 * setLogLevel: sets the log level of DQLOG; only messages more severe than this level are exposed.
	 * @param level 		The log level threshold
	 **/
	public static void setLogLevel(int level) {
		// A message is emitted only when logLevel is strictly below that message's severity. With
		// the default VERBOSE threshold, v is suppressed and d, i, w and e pass. DQLOG_OFF is
		// above every severity, so it suppresses them all.
		logLevel = level;
	}
	
	/**
	 * enableCategory: add a category to the list of categories that shall be exposed 
	 * @param category: The category to be enabled for logging.
	 **/
	public static void enableCategory(int category) {
		// OR sets the category's bits and leaves the other categories unchanged.
		enabledCategories |= category;
	}

	/**
	 * disableCategory: remove a category from the list of categories that shall be exposed 
	 * @param category: The category to be disabled for logging.
	 **/
	public static void disableCategory(int category) {
		// AND with the complement clears only this category's bits.
		enabledCategories &= ~category;
	}
	
	/**
	 * i: simple information
	 * @param tag	The origin of the log
	 * @param string	The info string cannot be null.
	 **/
	public static void i(String tag, String string){
		i(DQLOG_CATEGORY_GENERIC,tag, string);
	}

	/**
	 * i: simple information for a specific log category.
	 * @param category	The category (As of now DQLOG_CATEGORY_GENERIC)
	 * @param tag	The origin of the log
	 * @param string	The info string.
	 **/
	public static void i(int category, String tag, String string){
		// Both conditions must hold: the level test and a non-empty overlap with the enabled
		// categories.
		if (logLevel<DQLOG_INFO && (enabledCategories & category)!=0)
			Log.i(tag, string);
	}
	
	/**
	 * e: log error condition.
	 * @param tag	The origin of the log
	 * @param string	The error string
	 **/
	public static void e(String tag, String string){
		e(DQLOG_CATEGORY_GENERIC,tag, string);
	}

	/**
	 * e: log error in a given category.
	 * @param category	The category (As of now DQLOG_CATEGORY_GENERIC)
	 * @param tag	The origin of the log
	 * @param string	The error string
	 **/
	public static void e(int category, String tag, String string){
		if (logLevel<DQLOG_ERROR && (enabledCategories & category)!=0)
			Log.e(tag, string);
	}

	/**
	 * d: log condition visible in debugging.
	 * @param tag	The origin of the log
	 * @param string	The error string
	 **/
	public static void d(String tag, String string){
		d(DQLOG_CATEGORY_GENERIC,tag, string);
	}

	/**
	 * d: log condition visible in debugging in a given category.
	 * @param category	The category (As of now DQLOG_CATEGORY_GENERIC)
	 * @param tag	The origin of the log
	 * @param string	The error string
	 **/
	public static void d(int category, String tag, String string) {
		if (logLevel<DQLOG_DEBUG && (enabledCategories & category)!=0)
			Log.d(tag, string);
	}
	
	/**
	 * v: log condition visible in verbose.
	 * @param tag	The origin of the log
	 * @param string	The message.
	 **/
	public static void v(String tag, String string){
		v(DQLOG_CATEGORY_GENERIC,tag, string);
	}

	/**
	 * v: log condition visible in verbose in a given category..
	 * @param category	The category (As of now DQLOG_CATEGORY_GENERIC)
	 * @param tag	The origin of the log
	 * @param string	The message.
	 **/
	public static void v(int category, String tag, String string){
		if (logLevel<DQLOG_VERBOSE && (enabledCategories & category)!=0)
			Log.v(tag, string);
	}

	/**
	 * w: log a warning.
	 * @param tag	The origin of the log
	 * @param string	The warning
	 **/
	public static void w(String tag, String string){
		w(DQLOG_CATEGORY_GENERIC,tag, string);
	}

	/**
	 * w: log a warning in a given category.
	 * @param category	The category (As of now DQLOG_CATEGORY_GENERIC)
	 * @param tag	The origin of the log
	 * @param string	The warning
	 **/
	public static void w(int category, String tag, String string){
		if (logLevel<DQLOG_WARN && (enabledCategories & category)!=0)
			Log.w(tag, string);
	}
	
	/**
	 * WTF: log a completely unexpected situation, always logged regardless of level and category
	 * @param tag	The origin of the log
	 * @param string	The warning
	 **/
	public static void wtf(String tag, String string) {
		// Bypasses both logLevel and enabledCategories.
		Log.wtf(tag, string);
	}
}
