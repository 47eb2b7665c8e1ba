/*
 * Offers one static method that takes path counters and changes nothing.
 */
package org.apache.commons.io.file;

public abstract class f_2 {


	public static void a(final Counters.PathCounters pathCounters) {
		// Do nothing
	}

}
