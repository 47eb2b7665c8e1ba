/*
 * Offers one static method that takes a counter and leaves it untouched.
 */
package org.apache.commons.io.file;

public abstract class e_2 {


	public static void a(final Counters.Counter counter) {
		// Do nothing
	}

}
