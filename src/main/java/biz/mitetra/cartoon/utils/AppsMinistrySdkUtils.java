/*
 * Sets up the AppsMinistry SDK from an AppsMinistrySdkConfiguration and wraps its rich-media
 * display. init must run before the other calls. It passes the context and configures the SDK with
 * the app id and API key. Then it starts the push session with the sender id and the rich-media
 * session with orientation options. showRichMedia and onDestroy both act on that rich-media
 * singleton.
 */
package biz.mitetra.cartoon.utils;

import com.appsministry.sdk.general.AppsMinistrySdk;
import com.appsministry.sdk.push.PushService;
import com.appsministry.sdk.richmedia.AMRichMedia;

import java.util.HashMap;
import java.util.Map;

public class AppsMinistrySdkUtils {

    private final static String TAG = "AppsMinistrySdkUtils";

    private static AppsMinistrySdkUtils instance;

    private AppsMinistrySdkUtils() {

    }

    public static AppsMinistrySdkUtils getInstance() {
        if (instance == null) {
            instance = new AppsMinistrySdkUtils();
        }
        return instance;
    }

    /**
     * The context is set and configure is called before the push and rich-media sessions start.
     * Because enableSDKLogging runs after disableSDKLogging, SDK logging ends up on.
     */
    public void init(AppsMinistrySdkConfiguration conf) {
        /*pass context*/
        AppsMinistrySdk.setContext(conf.context);
        /*Disable logging*/
        AppsMinistrySdk.disableSDKLogging();
        /*enable logging*/
        AppsMinistrySdk.enableSDKLogging();
        AppsMinistrySdk.configure(conf.appId, conf.apiKey);

        initPush(conf);
        initRichMedia(conf);
    }

    private void initPush(AppsMinistrySdkConfiguration conf) {
        PushService.getInstance().startSessionWithSenderId(conf.senderId);
    }

    private void initRichMedia(AppsMinistrySdkConfiguration conf) {
        /*set orientation*/

        Map<String, Object> options = new HashMap<String, Object>();

        // A null orientation, which setScreenOrientation(null) would let through, makes this
        // switch throw NullPointerException.
        switch (conf.screenOrientation) {
            case SCREEN_ORIENTATION_ALL:
                /*do nothing, default condition*/
                break;
            case SCREEN_ORIENTATION_PORTRAIT:
                options.put("kAMRichMediaOptionOrientationKey", "portrait");
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                options.put("kAMRichMediaOptionOrientationKey", "landscape");
                break;
        }
        // For ALL the options map is empty, so the session starts with no orientation key.
        AMRichMedia.getInstance().startSessionWithOptions(options);
    }

    public void showRichMedia() {
        AMRichMedia.getInstance().show(new AMRichMedia.AMRichMediaCompletionListener() {

            @Override
            public void completion(boolean shown, boolean clicked) {
               // Both callbacks log at error level whatever the outcome.
               Logger.e(TAG, "shown: " + shown + " clicked: " + clicked);
            }

            @Override
            public void showing() {
                Logger.e(TAG, "showing");
            }
        });
    }

    public void onDestroy() {
        AMRichMedia.getInstance().onDestroy();
    }
}
