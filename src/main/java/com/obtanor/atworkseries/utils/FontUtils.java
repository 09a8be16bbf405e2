/*
 * Loads one Roboto Light typeface from the app assets on first use, caches it in a static field
 * and sets it on every TextView found by walking a view tree recursively.
 */
package com.obtanor.atworkseries.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
	
	private static Typeface robotoTypeface;

	/**
	 * Descends into every ViewGroup child; views that are neither groups nor TextViews are left
	 * alone.
	 */
	private static void applyTypeface(View v, Typeface t) {
	    if(v instanceof ViewGroup){
	        ViewGroup vg = (ViewGroup)v;
	        for(int i = 0; i < vg.getChildCount(); i++){
	            View child = vg.getChildAt(i);
	            applyTypeface(child, t);
	        }
	    } else if( v instanceof TextView ){
	    	((TextView)v).setTypeface(t);
	    }
	}
	
	public static void applyRobotoFont(Context context, View v){
	    if (robotoTypeface == null) {
	    	robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	    }
	    applyTypeface(v, robotoTypeface);
	}

}
