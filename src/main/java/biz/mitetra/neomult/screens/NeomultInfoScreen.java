/*
 * Supplies the InfoScreen base class with this application's resources. getResourceId turns
 * numeric selectors 1 to 12 into view and layout ids. btnClickSelector turns clicked view ids back
 * into selectors 1 to 6. The font and the delete activity class are also provided here. For
 * selectors 1 to 6 the two switches are exact inverses, so a new top-panel button needs a case
 * with the same number in both.
 */
package biz.mitetra.neomult.screens;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

import biz.mitetra.cartoon.InfoScreen;
import biz.mitetra.cartoon.NeomultDeleteActivity;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.neomult.R;

/**
 * Information screen of the neomult application.
 */

public class NeomultInfoScreen extends InfoScreen {

    public NeomultInfoScreen(Activity activity, int windowTheme, Bundle bundle, int layout)
    {
        super(activity, windowTheme, bundle, layout);
    }

    /**
     * Any selector outside 1 to 12 leaves the result at 0. Selector 10 is the only one that yields
     * a layout id (the gallery item) rather than a view id.
     */
    protected int getResourceId(int id)
    {
        int return_value=0;

        switch(id)
        {
            case 1:return_value= R.id.top_panel_btn_delete;break;
            case 2:return_value= R.id.top_panel_feedback;break;
            case 3:return_value= R.id.top_panel_fb;break;
            case 4:return_value= R.id.top_panel_vk;break;
            case 5:return_value= R.id.top_panel_twit;break;
            case 6:return_value= R.id.info_logo;break;
            case 7:return_value= R.id.info_version;break;
            case 8:return_value= R.id.info_gallery;break;
            case 9:return_value= R.id.info_text_others;break;
            case 10:return_value= R.layout.info_apps_gallery_item;break;
            case 11:return_value= R.id.info_gallery_item_text;break;
            case 12:return_value= R.id.info_gallery_item_image;break;
        }

        return return_value;
    }


    /**
     * Only the six top-panel and logo ids are recognised. Other ids, such as R.id.info_version or
     * the gallery views, fall through to 0.
     */
    protected int btnClickSelector(int id)
    {
        int selector=0;

        switch(id)
        {
            case R.id.top_panel_btn_delete: return selector = 1;
            case R.id.top_panel_feedback: return selector = 2;
            case R.id.top_panel_fb: return selector = 3;
            case R.id.top_panel_vk: return selector = 4;
            case R.id.top_panel_twit: return selector = 5;
            case R.id.info_logo: return selector = 6;

        }
        return selector;
    }



    protected Typeface getFont()
    {
        // The font is taken from the ContentStorageAdapter singleton rather than loaded here.
        return ContentStorageAdapter.getInstance().getFontBarbos();
    }

    protected Class getDeleteActivityClass() {
        return NeomultDeleteActivity.class;
    }
}
