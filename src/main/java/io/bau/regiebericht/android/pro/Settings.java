/*
 * Answers feature checks that all come from one compile-time constant. Each has*Feature method
 * returns it, and getUnlockVisibility turns it into a view visibility. MyR exposes instances of
 * the generated resource classes.
 */
package io.bau.regiebericht.android.pro;

import android.content.Context;
import android.view.View;

import io.bau.regiebericht.android.R;

public class Settings {
	
	/**
	 * With false, every feature check returns false and getUnlockVisibility returns INVISIBLE.
	 */
	private final static boolean IS_PRO_VERSION = false;
	
	public static boolean hasExportMasterDataFeature(Context context) {		
		return IS_PRO_VERSION;			
	}
	
	public static boolean hasImportMasterDataFeature(Context context) {
		return IS_PRO_VERSION;
	}
	
	public static boolean hasExportConstructionSiteFeature(Context context) {	
	    return IS_PRO_VERSION;	    
	}
	
	public static int getUnlockVisibility() {
		return IS_PRO_VERSION ? View.VISIBLE : View.INVISIBLE;			
	}

	public static boolean hasSummaryFeature(Context c) {
		return IS_PRO_VERSION;		
	}

	/**
	 * Holds one instance of each generated resource class as static fields.
	 */
	public final static class MyR {

		public final static R.color color = new R.color();

		public final static R.dimen dimen = new R.dimen();

		public final static R.layout layout = new R.layout();

		public final static R.id id = new R.id();

		public final static R.string string = new R.string();

		public final static R.drawable drawable = new R.drawable();
		
		public final static R.style style = new R.style();
		
		public MyR() {}
	}
		

}
