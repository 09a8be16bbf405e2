/*
 * Shows, replaces and removes the current company's logo, which the Company record holds as a
 * Base64 string. On start the string is written to a temporary PNG and drawn into the image view.
 * The edit button opens the image cropper, and the delete button sits behind a confirmation
 * dialog. A finished crop is stored through AccountingDatabase, then the company is reloaded and
 * the logo redrawn, and each redraw also refreshes the buttons; the temporary PNG is deleted in
 * onDestroy.
 */
package com.obtanor.atworkseries.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.AccountingDatabase;
import app.dialogs.ConfirmDialogBuilder;
import app.ui.styling.ActivityStyler;

import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogoCompany extends AppCompatActivity {

    /**
     * Temporary PNG written from the stored logo in initLogoState and deleted in onDestroy.
     */
    private File              logoFile;
    private Uri               logoUri;
    private AccountingDatabase accountingDatabase;
    /**
     * Re-read from the database after each save or update so that getLogo reflects what was
     * stored.
     */
    private Company           company;

    private View   contentView;
    private Button editButton;
    private Button deleteButton;

    /**
     * Decodes the Base64 logo and re-encodes it as a full-quality PNG named temp_logo.png in a
     * fixed folder under the app's external files directory, overwriting any earlier copy. Returns
     * null for null input or on an IOException.
     */
    private File writeLogoToTempFile(final String base64Logo) {
        if (base64Logo != null) {
            try {
                File imgFolder = new File(
                        com.obtanor.atworkseries.utils.AppUtils.getExternalAppFilesDir(LogoCompany.this),
                        "08A4415E9D594FF960030B921D42B91E");
                imgFolder.mkdirs();
                File tmpFile = new File(imgFolder, "temp_logo.png");

                byte[] b = Base64.decode(base64Logo, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

                try (FileOutputStream fos = new FileOutputStream(tmpFile.getPath())) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
                return tmpFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void initLogoState() {
        accountingDatabase = AccountingDatabase.getInstance();
        company = accountingDatabase.getCurrentCompany();

        // With no logo nothing is written and logoFile and logoUri stay null. If a logo exists but
        // can't be written, the activity finishes at once with success=false under RESULT_OK,
        // before any button is wired.
        String base64Logo = company.getLogo();
        if (base64Logo != null) {
            logoFile = writeLogoToTempFile(base64Logo);
            if (logoFile == null) {
                Intent result = new Intent();
                result.putExtra("success", false);
                setResult(Activity.RESULT_OK, result);
                finish();
                return;
            }
        }

        // Runs before the buttons are looked up; updateButtons tolerates that and is called again
        // at the end.
        showLogo(base64Logo);

        if (logoFile != null) {
            logoUri = Uri.fromFile(logoFile);
        }

        editButton = (Button) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null gives the cropper no source Uri.
                LogoCompany.this.startCrop(null);
            }
        });

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveLogo();
            }
        });

        updateButtons(base64Logo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo_company);
        contentView = findViewById(android.R.id.content);

        // Both calls look up views, so they must follow setContentView.
        setupToolbar();
        initLogoState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the copy of the stored logo is removed; files the cropper produced are not touched
        // here.
        deleteTempLogo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemBill) {
        int id = itemBill.getItemId();
        switch (id) {
            // The toolbar's up arrow closes the activity; the item still goes on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(itemBill);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.billing_company_logo, menu);
        ActivityStyler.tintMenuIcons(menu, getResources().getColor(R.color.grey_60));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 203: result of the crop activity, 204: crop failed
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The crop is saved and the company reloaded before showLogo, so the new logo is
                // drawn rather than the old one.
                logoUri = result.getUri();
                saveCroppedLogo(logoUri, logoUri.getPath());
                showLogo(company.getLogo());
            } else if (resultCode == 204) {
                AppUtils.showLongToast(this,
                        getString(R.string.error_unexpected_error, result.getError() == null ? "" : result.getError().getMessage()));
            }
        }
    }

    public void startCrop(File file) {
        Uri srcUri = AppUtils.getFileUri(this, file);
        // Only a non-null file becomes the crop source. The result is a rectangular crop requested
        // at 1000 by 1000 pixels and comes back through onActivityResult.
        CropImage.activity(file == null ? null : srcUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setActivityTitle("Logo")
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setCropMenuCropButtonTitle("Done")
                .setRequestedSize(1000, 1000)
                .setCropMenuCropButtonIcon(R.drawable.ic_action_done)
                .start(this);
    }

    private void showLogo(String base64Logo) {
        ImageView img = (ImageView) findViewById(R.id.logo_image);
        // A null logo clears the image; any other value is Base64-decoded to a bitmap. In both
        // cases the buttons are refreshed.
        if (base64Logo == null) {
            img.setImageDrawable(null);
        } else {
            byte[] b = Base64.decode(base64Logo, Base64.NO_WRAP);
            ByteArrayInputStream imageStream = new ByteArrayInputStream(b);
            Bitmap theImage = BitmapFactory.decodeStream(imageStream);
            img.setImageBitmap(theImage);
        }
        updateButtons(base64Logo);
    }

    private void confirmRemoveLogo() {
        ConfirmDialogBuilder.createConfirmDialog(this)
                .setMessage(R.string.msg_remove_your_existing_logo_)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // After the update the company is re-read and its current logo redrawn,
                        // which also resets the buttons.
                        accountingDatabase.updateCompany(company);
                        company = accountingDatabase.getCurrentCompany();
                        logoUri = null;
                        showLogo(company.getLogo());
                    }
                })
                .create().show();
    }

    private void deleteTempLogo() {
        // Covers the case where the company had no logo and no file was written.
        if (logoFile != null && logoFile.exists()) {
            logoFile.delete();
        }
    }

    private void saveCroppedLogo(Uri uri, String fileName) {
        // Reads the image from the Uri's path, so this expects a file Uri.
        File croppedFile = new File(uri.getPath());
        accountingDatabase.saveCompanyLogo(company, croppedFile);
        company = accountingDatabase.getCurrentCompany();
    }

    private void updateButtons(String base64Logo) {
        // The null checks allow calls from showLogo before the buttons are found. Delete is
        // enabled only while a logo exists.
        if (deleteButton != null) {
            deleteButton.setEnabled(base64Logo != null);
        }
        if (editButton != null) {
            editButton.setText(
                    base64Logo != null ? R.string.title_change : R.string.title_add_logo);
        }
    }

    private void setupToolbar() {
        Toolbar toolBar;
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        int color;
        color = getResources().getColor(R.color.grey_60);
        // Tinted with the same grey used for the menu icons in onCreateOptionsMenu.
        toolBar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(R.string.actbar_title_company_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityStyler.setStatusBarColor(this, R.color.grey_5);
        ActivityStyler.setLightStatusBar(this);
    }
}
