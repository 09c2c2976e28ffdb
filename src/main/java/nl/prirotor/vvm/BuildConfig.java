package nl.prirotor.vvm;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
