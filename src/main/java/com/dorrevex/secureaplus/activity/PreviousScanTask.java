/*
 * Gson type token for String that also keeps a reference to a PreviousScanResult.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;

class PreviousScanTask extends TypeToken<String> {
	final PreviousScanResult scanResult;
	
	PreviousScanTask(PreviousScanResult scanResult) {
		this.scanResult = scanResult;
	}
}
