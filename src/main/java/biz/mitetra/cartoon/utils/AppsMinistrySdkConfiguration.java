/*
 * Immutable settings for the SDK setup, created through the nested Builder. Its constructor takes
 * the Context, its setters chain by returning the builder, and build copies the values into final
 * fields. Those package-private fields are read by AppsMinistrySdkUtils.init. Ids that are never
 * set stay null, and orientation defaults to SCREEN_ORIENTATION_ALL.
 */
package biz.mitetra.cartoon.utils;

import android.content.Context;

public class AppsMinistrySdkConfiguration {

    final String appId;
    final String apiKey;
    final String senderId;
    final Context context;
    final ScreenOrientation screenOrientation;

    /**
     * Private, so build() is the only way to create an instance. Fields are assigned once, so
     * calling a setter on the builder afterwards doesn't change a configuration that was already
     * built.
     */
    private AppsMinistrySdkConfiguration(Builder builder) {
        this.appId = builder.appId;
        this.apiKey = builder.apiKey;
        this.senderId = builder.senderId;
        this.context = builder.context;
        this.screenOrientation = builder.screenOrientation;
    }


    public static class Builder {
        private String appId;
        private String apiKey;
        private String senderId;
        private Context context;
        // Left unset, every orientation is allowed.
        private ScreenOrientation screenOrientation = ScreenOrientation.SCREEN_ORIENTATION_ALL;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setScreenOrientation(ScreenOrientation screenOrientation) {
            this.screenOrientation = screenOrientation;
            return this;
        }

        public AppsMinistrySdkConfiguration build() {
            return new AppsMinistrySdkConfiguration(this);
        }

    }

    /**
     * AppsMinistrySdkUtils turns PORTRAIT and LANDSCAPE into a rich-media orientation option; ALL
     * adds no option.
     */
    public enum ScreenOrientation {
        SCREEN_ORIENTATION_ALL, SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE
    }
}
