/*
 * Gives DeleteActivity the neomult resources, reusing the search screen layout and its item views
 * for the delete list. It also switches the search controls off and the delete controls on before
 * the base setup runs.
 */
package biz.mitetra.cartoon;

import android.graphics.Typeface;
import android.view.View;

import biz.mitetra.cartoon.content.ContentStorageAdapter;

public class NeomultDeleteActivity extends DeleteActivity {
	
	@Override
	protected int getResourceId (int resourceName) {
		int id = 0;
		switch (resourceName) {
			case 1:
				id = biz.mitetra.neomult.R.layout.search_screen;
				break;				
			case 2:
				id = biz.mitetra.neomult.R.id.search_list;
				break;	
			case 4:
				id = biz.mitetra.neomult.R.id.delete_btn_delete_all;
				break;	
			case 5:
				id = biz.mitetra.neomult.R.id.deleteitem_btn_delete;
				break;	
			case 6:
				id = biz.mitetra.neomult.R.string.search_item_text;
				break;	
			case 7:
				id = biz.mitetra.neomult.R.layout.search_item;
				break;	
			case 8:
				id = biz.mitetra.neomult.R.id.searchitem_text;
				break;		
			case 9:
				id = biz.mitetra.neomult.R.id.searchitem_title;
				break;									
			case 10:
				id = biz.mitetra.neomult.R.id.searchitem_image;
				break;		
			case 11:
				id = biz.mitetra.neomult.R.id.searchitem_btnsbar;
				break;	
			case 12:
				id = biz.mitetra.neomult.R.id.delete_logo;
				break;	
			}						
		return id;
	}
	
	@Override
	protected void onCreate() {
		
		findViewById(biz.mitetra.neomult.R.id.search_input_field).setVisibility(View.GONE);
		findViewById(biz.mitetra.neomult.R.id.search_btn_clear).setVisibility(View.GONE);
		findViewById(biz.mitetra.neomult.R.id.delete_btn_delete_all).setVisibility(View.VISIBLE);
		findViewById(biz.mitetra.neomult.R.id.delete_logo).setVisibility(View.VISIBLE);
		super.onCreate();
	}
	
	@Override
	protected Typeface getFont() {
		return ContentStorageAdapter.getInstance().getFontBarbos();
	}

}
