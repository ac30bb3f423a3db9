/*
 * Thin wrapper that writes one line to standard output.
 */
package com.zenralia.smgmedia;

public class F {

	public static void out(String str) {
		System.out.println(str);
	}
	
}
