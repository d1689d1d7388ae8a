/*
 * Adds preference key names for the three cartoons, with a total episode count, a new episode
 * count and a last new position for each, on top of the inherited keys. Each key's value is the
 * same as its constant's name.
 */
package biz.mitetra.cartoon.utils;

import biz.mitetra.cartoon.db.PreferencesKeys;

public interface NeomultPreferencesKeys extends PreferencesKeys {
	public static final String lunticTotalEpisodes = "lunticTotalEpisodes";
	public static final String lunticNewEpisodes = "lunticNewEpisodes";
	public static final String lunticNewLastPos = "lunticNewLastPos";

	public static final String barbosTotalEpisodes = "barbosTotalEpisodes";
	public static final String barbosNewEpisodes = "barbosNewEpisodes";
	public static final String barbosNewLastPos = "barbosNewLastPos";

	public static final String bogatyrTotalEpisodes = "bogatyrTotalEpisodes";
	public static final String bogatyrNewEpisodes = "bogatyrNewEpisodes";
	public static final String bogatyrNewLastPos = "bogatyrNewLastPos";
	
}
