/*
 * Static helpers that build explicit Intents for the app's screens and start them from an Activity
 * or a Fragment. Most of them set FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the target
 * in the task is brought forward with the activities above it closed. Helpers given a request code
 * start the screen for a result, which arrives in the caller's onActivityResult under that code.
 * Extras travel under plain string keys that the target screens read.
 */
package com.obtanor.atworkseries.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.billing2.Up;
import com.obtanor.atworkseries.ui.DateTimeInputActivity;
import com.obtanor.atworkseries.ui.DropboxSetup;
import com.obtanor.atworkseries.ui.HomeActivity;
import com.obtanor.atworkseries.ui.ImageChooserActivity;
import com.obtanor.atworkseries.ui.MyBackupsActivity;
import com.obtanor.atworkseries.ui.PickContactActivity;
import com.obtanor.atworkseries.ui.PickCustomerActivity;
import com.obtanor.atworkseries.ui.PickTemplateActivity;
import com.obtanor.atworkseries.ui.RecentRecordsActivity;
import com.obtanor.atworkseries.ui.TemplateEditActivity;

public class IntentNavigator {
	
	/**
	 * setFlags replaces any earlier flags. The caller is finished as well, so it leaves the stack
	 * even when no home instance was below it.
	 */
	public static void openHome(Activity activity) {
		Intent homeIntent = new Intent(activity, HomeActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(homeIntent);
		activity.finish();
	}
	
	/**
	 * A null request code starts setup with no result; otherwise the outcome returns under that
	 * code.
	 */
	public static void openDropboxSetup(Activity activity, Integer requestCode) {
    	Intent intent = new Intent(activity, DropboxSetup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (requestCode != null) {
        	activity.startActivityForResult(intent, requestCode);
        } else {
        	activity.startActivity(intent);
        }
	}	
	
	public static void openLogoCompany(Activity activity) {
       	Intent companyIntent = new Intent(activity, LogoCompany.class);
        companyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      	activity.startActivity(companyIntent);

	}	
	
	/**
	 * The chooser returns the picked image's file path as "image_path" to request code 2.
	 */
	public static void openImagePicker(Activity activity) {
		Intent intent = new Intent(activity, ImageChooserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 2);
	}
	
	public static void openMyBackups(Activity activity) {
    	Intent intent = new Intent(activity, MyBackupsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
	}	
	
	/**
	 * Starting from the fragment delivers the result to the fragment's onActivityResult. The
	 * Integer is unboxed here, so it must not be null.
	 */
	public static void openPickContact(Fragment fragment, Integer requestCode) {
    	Intent contactIntent = new Intent(fragment.getActivity(), PickContactActivity.class);
    	contactIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	/* Execute Contact Picker Intent */
    	fragment.startActivityForResult(contactIntent, requestCode);		
	}
	
	/**
	 * Follows the same pattern as openPickContact, but for the customer picker.
	 */
	public static void openPickCustomer(Fragment fragment, Integer requestCode) {
    	Intent customerIntent = new Intent(fragment.getActivity(), PickCustomerActivity.class);
    	customerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivityForResult(customerIntent, requestCode);		
	}
	
    /**
     * The existing from and to values are sent only when both are positive; if either is zero or
     * negative, the picker receives neither. The "and" flag and type 2 are sent on every call.
     */
    public static void openDateTimeInput(Activity activity, long existingFrom, long existingTo, String label, String positiveButton, int requestCode) {
        Intent intent = new Intent(activity, DateTimeInputActivity.class);
        intent.putExtra("title", label);
        intent.putExtra("title_positive", positiveButton);

        if (existingFrom > 0 && existingTo > 0) {
            intent.putExtra("fromdate", existingFrom);
            intent.putExtra("todate", existingTo);
        }

        intent.putExtra("and", true);
        intent.putExtra("type", 2);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Sends the same extras as openDateTimeInput, but the fragment starts the picker and receives
     * its result.
     */
    public static void openDateTimeInputFromFragment(Fragment fragment, long existingFrom, long existingTo, String label, String positiveButton, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), DateTimeInputActivity.class);
        intent.putExtra("title", label);
        intent.putExtra("title_positive", positiveButton);

        if (existingFrom > 0 && existingTo > 0) {
            intent.putExtra("fromdate", existingFrom);
            intent.putExtra("todate", existingTo);
        }

        intent.putExtra("and", true);
        intent.putExtra("type", 2);
        fragment.startActivityForResult(intent, requestCode);
    }    
    
    /**
     * Opens the same customer picker as openPickCustomer and differs only by the boolean extra
     * "po" set to true.
     */
    public static void openPurchaseOrderCustomerPicker(Fragment fragment, Integer requestCode) {
    	Intent intent = new Intent(fragment.getActivity(), PickCustomerActivity.class);
    	intent.putExtra("po", true);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivityForResult(intent, requestCode);
	
    }

	/**
     * 
     * @param activity
     * @param tf
     * @param requestCode if null then start else it is for result activity call
     */
	public static void openPickTemplate(Activity activity, String tf, Integer requestCode) {
    	 Intent pickTemplateIntent = new Intent(activity, PickTemplateActivity.class);
         pickTemplateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         pickTemplateIntent.putExtra("tf", tf);
         
         if (requestCode != null) {
        	 activity.startActivityForResult(pickTemplateIntent, requestCode);
         } else {
        	 activity.startActivity(pickTemplateIntent);
         }
		
	}
	
	/**
	 * Unlike openPickTemplate, a null request code starts nothing here.
	 */
	public static void openPickTemplateFromFragment(Fragment fragment, String tf, Integer requestCode) {
   	 	Intent pickTemplateIntent = new Intent(fragment.getActivity(), PickTemplateActivity.class);
        pickTemplateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pickTemplateIntent.putExtra("tf", tf);
        
        if (requestCode != null) {
        	fragment.startActivityForResult(pickTemplateIntent, requestCode);
        } 
		
	}

	/**
	 * No CLEAR_TOP flag is set here, unlike most helpers in this class.
	 */
	public static void openRecentRecords(Activity activity) {
	   	Intent recentIntent = new Intent(activity, RecentRecordsActivity.class);
    	activity.startActivity(recentIntent);		
	}
	
	/**
	 * Sends the template id under "id" and tf under "tf".
	 */
	public static void openTemplateEditWithId(Fragment fragment, long tplId, String tf, Integer requestCode) {
    	Intent tplIntent = new Intent(fragment.getActivity(), TemplateEditActivity.class);
        tplIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tplIntent.putExtra("tf", tf);
        tplIntent.putExtra("id", tplId);
        
        if (requestCode != null) {
        	fragment.startActivityForResult(tplIntent, requestCode);
        } else {
            fragment.startActivity(tplIntent);
        }
	}	
	
	/**
	 * Here tf is sent under "tpl_category" and any under "tpl_any", not under "tf" as in
	 * openTemplateEditWithId.
	 */
	public static void openTemplateEditWithCategory(Fragment fragment, String any, String tf, Integer requestCode) {
    	Intent tplIntent = new Intent(fragment.getActivity(), TemplateEditActivity.class);
        tplIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tplIntent.putExtra("tpl_category", tf);
        tplIntent.putExtra("tpl_any", any);
        
        if (requestCode != null) {
        	fragment.startActivityForResult(tplIntent, requestCode);
        } else {
            fragment.startActivity(tplIntent);
        }
	}	
	
	/**
	 * Sends only "tpl_value", with no id or category.
	 */
	public static void openTemplateEditWithValue(Fragment fragment, String value, Integer requestCode) {
    	Intent tplIntent = new Intent(fragment.getActivity(), TemplateEditActivity.class);
        tplIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tplIntent.putExtra("tpl_value", value);
        
        if (requestCode != null) {
        	fragment.startActivityForResult(tplIntent, requestCode);
        } else {
            fragment.startActivity(tplIntent);
        }
	}	
	
	public static void openUp(Activity activity) {
    	Intent upIntent = new Intent(activity, Up.class);
        activity.startActivity(upIntent);
	}
	
	/**
	 * Builds the intent from the fragment's host activity, and the fragment starts it with no
	 * result expected.
	 */
	public static void openUpFromFragment(Fragment fragment) {
    	Intent upIntent = new Intent(fragment.getActivity(), Up.class);
        fragment.startActivity(upIntent);		
	}
}
