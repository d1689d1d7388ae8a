/*
 * Holds an ads configuration reply in five sections, each read only through its getter. A section
 * missing from the JSON stays null.
 */
package biz.mitetra.server.rpc.gson;

public class AdsItem {
	private OptionsAds options;

	private BannersAds banners;

	private FullScreenAds fullscreen;

	private FullScreenPriorityAds fullscreen_priority;

    private ErrorResponse error;

	public OptionsAds getOptions() {
		return options;
	}

	public BannersAds getBanners() {
		return banners;
	}

	public FullScreenAds getFullScreen() {
		return fullscreen;
	}

	public FullScreenPriorityAds getFullScreenPriority() {
		return fullscreen_priority;
	}

	public ErrorResponse getError() {
		return error;
	}

	@Override
    public String toString() {
        // Error is wrapped in brackets. ErrorResponse overrides no toString, so it prints as its
        // class name and hash, and null sections print as null.
        return "options: " + options + " banners: " + banners + " fullscreen: " + fullscreen + " fullscreen_priority: " + fullscreen_priority + " error: [" + error + "]";
    }
    
}
