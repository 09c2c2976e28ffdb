/*
 * Fixed build constants: authority string, revision and debug flag; never instantiated.
 */
package com.evtetor.vvm;

public final class BuildInfo {
	public static final String AUTHORITY = "com.evtetor.vvm";
	public static final String REVISION = "4433";
	public static final boolean DEBUG = false;

	private BuildInfo() {
		// don't instantiate me
	}
}
