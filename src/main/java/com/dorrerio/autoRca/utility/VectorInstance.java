/*
 * Splits a vector on a literal separator; Pattern.quote stops characters such as '|' or '.' from
 * being read as regex syntax.
 */
package com.dorrerio.autoRca.utility;

import java.util.regex.Pattern;

/**
 * A vector split into its levels, e.g. "Tier>Server>Instance" with separator ">".
 */
public class VectorInstance {

	private String[] levels;

	public VectorInstance(String vector, String separator) {
		this.levels = vector.split(Pattern.quote(separator));
	}

	public String getTier() {
		// The text before the first separator, or the whole vector when it contains none.
		return levels[0];
	}

	/**
	 * The first two levels, e.g. "T>S" for "T>S>I>Txn". A vector with one level is returned as is.
	 */
	public static String getTierServVec(String vector, String separator) {
		String[] levels = vector.split(Pattern.quote(separator));
		// split drops trailing empty levels, so "T>" counts as one level and comes back unchanged.
		if (levels.length < 2)
			return vector;
		return levels[0] + separator + levels[1];
	}

}
