/*
 * Builds the analytics crash description from the thread name and the full stack trace of the
 * exception.
 */
package com.beltafen.lookbook.util;

import com.google.analytics.tracking.android.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LBAnalyticsExceptionParser implements ExceptionParser {

	
	@Override
	public String getDescription(String sThread, Throwable t) {
		return "Thread: " + sThread + ", Exception: " + ExceptionUtils.getStackTrace(t);
	}

	
	
}
