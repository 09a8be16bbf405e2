package com.obtanor.atworkseries.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick an image and returns its file path in the "image_path" extra. An image that
 * is not a plain file is first copied into the cache folder.
 */
public class ImageChooserActivity extends BaseActivity {

    private String toFilePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(getCacheDir(), "chosen_image");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            boolean copied = AppUtils.copyStreamToFile(in, file);
            in.close();
            return copied ? file.getPath() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that cannot be read, finishes without a result, so the caller
        // receives RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = toFilePath(data.getData());
            if (path != null) {
                Intent result = new Intent();
                result.putExtra("image_path", path);
                setResult(RESULT_OK, result);
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "image chooser";
        super.onCreate(savedInstanceState);
        // After recreation the pick started before is still pending.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.title_add_logo)), 1);
        }
    }
}
