/*
 * Serializable container for a model: the raw TensorFlow graph bytes, the class, permission and
 * whitelist string arrays, a decision threshold and a major/minor version.
 */
package com.dorrevex.secureaplus.util;

import java.io.Serializable;

public class APEXSerialModel implements Serializable {
	/**
	 * Must stay unchanged, or ObjectInputStream rejects models serialized under this value.
	 */
	private static final long serialVersionUID = 6995824268009714008L;
	
	String [] classArr;
	String [] permArr;
	String [] whitelistArr;
	byte [] byteArr;
	int verMaj;
	int verMin;
	double thold;

	/**
	 * The three string arrays are allocated at the given lengths with every entry null.
	 */
	APEXSerialModel(byte [] bArr, int classLen, int permLen, int whiteLen , double threshold, int major, int minor) {
		byteArr = bArr;
		classArr = new String[classLen];
		permArr = new String[permLen];
		whitelistArr = new String[whiteLen];
		thold = threshold;
		verMaj = major;
		verMin = minor;
	}
}
