/*
 * Plain int constants usable as switch labels; each equals the number in its name.
 */
package com.caldarel.library;

public final class SCREENMODE {
	public static final int SCREENMODE1 = 1; 
	public static final int SCREENMODE4 = 4;
	public static final int SCREENMODE9 = 9;
	public static final int SCREENMODE16 = 16;
	public static final int SCREENMODE6 = 6;
	public static final int SCREENMODE8 = 8;
}
