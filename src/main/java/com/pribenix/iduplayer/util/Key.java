/*
 * Pairs a DRM type with an error code as a HashMap key; equals and hashCode both use the two ints,
 * so keys built separately match.
 */
package com.pribenix.iduplayer.util;

class Key {
	int mType;
	int mError;

	public Key(int type, int error) {
		mType = type;
		mError = error;
	}

	@Override
	public boolean equals(Object obj) {
		Key k = (Key) obj;
		return k.mType == mType && k.mError == mError;
	}

	@Override
	public int hashCode() {
		// Key(1, -4) hashes to (1 + 527) * 31 - 4 = 16364.
		return (new Integer(mType).hashCode() + 17 * 31) * 31 + new Integer(mError).hashCode();
	}

	@Override
	public String toString() {
		String str = "Type : " + mType + " Error : " + mError;
		return str;
	}
}
