/*
 * Holds one static method that takes no arguments and performs no action.
 */
package org.apache.commons.io.file;

public abstract class T0_2 {


	public static void a() {
		// Do nothing
	}

}
