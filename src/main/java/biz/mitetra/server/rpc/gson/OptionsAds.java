/*
 * Holds the three fullscreen_* int settings of the ads options section. Camel-case getters read
 * the snake_case fields that match the JSON keys, and absent keys give 0.
 */
package biz.mitetra.server.rpc.gson;

public class OptionsAds {
    private int fullscreen_after_show;
    private int fullscreen_before_shows;
    private int fullscreen_player_show;

    public int getFullScreenAfterShow() {
        return fullscreen_after_show;
    }

    public int getFullScreenBeforeShows() {
        return fullscreen_before_shows;
    }

    public int getFullScreenPlayerShow() {
        return fullscreen_player_show;
    }

    @Override
    public String toString() {
        return "fullscreen_after_show: " + fullscreen_after_show + " fullscreen_before_shows: " + fullscreen_before_shows + " fullscreen_player_show: " + fullscreen_player_show;
    }
    
}
