package com.welvavex.agmantra.dbutil;

/**
 * Where the app database (AgDatabase.DB_NAME) lives, in the form SettingsActivity.exportFileUri
 * takes it: whether it is on external storage, and its path there.
 */
public final class DbContract {

	/** False: the database is in the app's database folder (Context.getDatabasePath). */
	public static final boolean DB_DIRECTORY = false;

	/** Its path on external storage; none, as it is not there. */
	public static final String DB_EXTENSION = null;

	private DbContract() {
	}
}
