/*
 * A JSON response handler whose progress callback is overridden to do nothing; the constructors
 * only pass through to the base class.
 */
package com.beltafen.lookbook.util;

import com.loopj.android.http.JsonHttpResponseHandler;

public class LBHttpResponseHandler extends JsonHttpResponseHandler {

	public LBHttpResponseHandler() {
		super();
	}
	
	public LBHttpResponseHandler(String encoding) {
		super(encoding);
	}
	
	@Override
	public void onProgress(int bytesWritten, int totalSize) {
		
	}
	
}
