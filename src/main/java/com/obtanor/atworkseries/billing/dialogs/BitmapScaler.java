package com.obtanor.atworkseries.billing.dialogs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file at a reduced size so a large photo need not be loaded at full resolution.
 */
public class BitmapScaler {

    public enum ScaleMode {
        CROP,
        FIT
    }

    /**
     * Picks the inSampleSize for decoding from the source dimensions,
     * the target dimensions and the chosen scale mode.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight,
    									  ScaleMode scaleMode) {
        int inSampleSize = 1;
        
        if (scaleMode == ScaleMode.FIT) {
	        // FIT takes the larger ratio and CROP the smaller. Integer division rounds down. For
	        // 4000x3000 into 1000x1000, FIT gives 4000/1000 = 4 (1000x750), and CROP gives
	        // 3000/1000 = 3 (1333x1000, covering the target). Results below 1 decode at full size.
	        if ((float)srcWidth / srcHeight > (float)targetWidth / targetHeight) {
	            inSampleSize = srcWidth / targetWidth;
	        } else {
	            inSampleSize = srcHeight / targetHeight;
	        }        	
        } else {
        	// this will ensure the image will be downsized to at least match the smallest side of srcHeight or srcWidth
	        if ((float)srcWidth / srcHeight > (float)targetWidth / targetHeight) {
	            inSampleSize = srcHeight / targetHeight;
	        } else {
	            inSampleSize = srcWidth / targetWidth;
	        }        	

        }
        return inSampleSize;
    }
    
	public static Bitmap decodeScaled(String path, int reqWidth, int reqHeight, 
			ScaleMode mode) {
		
	    // Decode bounds
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass reads only outWidth and outHeight without allocating pixels. The second
	    // pass decodes using the computed sample size.
	    options.inJustDecodeBounds = true;	    
	    BitmapFactory.decodeFile(path, options);
	
	    // Decode bitmap with appropriate inSampleSize
	    options.inJustDecodeBounds = false;
	    options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight, mode);	    
	    return BitmapFactory.decodeFile(path, options);
	}
    
    
    

}
