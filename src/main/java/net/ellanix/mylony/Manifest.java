/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package net.ellanix.mylony;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "net.ellanix.mylony.permission.C2D_MESSAGE";
	}
}
