package com.dorrevex.secureaplus.activity;

import e.b.a.c.a_2;

/**
 * Holds the PreviousScanResult it was created with.
 */
class PreviousScanTask extends a_2<String> {
	final PreviousScanResult scanResult;
	
	PreviousScanTask(PreviousScanResult scanResult) {
		this.scanResult = scanResult;
	}
}
