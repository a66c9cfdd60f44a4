/*
 * Holds permission name strings as constants in a nested permission class.
 */
package com.mivinex.houseelevation;

public final class Manifest {
	public static final class permission {
	    public static final java.lang.String C2D_MESSAGE="com.mivinex.houseelevation.permission.C2D_MESSAGE";
	    
	    public static final java.lang.String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
	}
}
