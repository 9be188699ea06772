/*
 * Holds one custom permission name as a compile-time string constant.
 */
package it.zalvora.pikablink;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "it.zalvora.pikablink.permission.C2D_MESSAGE";
	}
}
