/*
 * Settings screen for the current company: it shows and edits the company name and address, the
 * logo, the locale and currency, the tax and discount switches, and opens dialogs for status lists
 * and invoice forms. onCreate wires every view and reads the shared store record. Each database
 * write is followed by reloadCompany, so store and the currency formats match the saved row before
 * any view is redrawn. A logo comes from an image picker or from the chooser activity, passes
 * through onActivityResult into saveLogo, which may shrink it, and is then stored. Locales load
 * off the main thread and feed the locale and currency buttons. Storage permission is asked for
 * before the picker opens, and the answer comes back through the EasyPermissions callbacks.
 */
package com.obtanor.atworkseries.billing.ui;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.billing.dialogs.FormDefaultsDialog;
import com.obtanor.atworkseries.billing.dialogs.InvoiceNotesDialog;
import com.obtanor.atworkseries.billing.dialogs.BitmapScaler;
import com.obtanor.atworkseries.billing.dialogs.NumberSequenceDialog;
import com.obtanor.atworkseries.billing.dialogs.SignatureDialog;
import com.obtanor.atworkseries.billing.dialogs.StatusListDialog;
import com.obtanor.atworkseries.data.LocaleHelper;
import com.obtanor.atworkseries.data.LocalePickerDialog;
import com.obtanor.atworkseries.fragment.CollapseToggle;
import com.obtanor.atworkseries.fragment.HelpFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.ImageChooserActivity;
import com.obtanor.atworkseries.ui.itemlookup.TaxRateWatcher;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;
import com.obtanor.atworkseries.utils.MailIntents;

import de.mrapp.android.dialog.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.dialogs.CompanyEditDialog;
import app.dialogs.ConfirmDialogBuilder;

/**
 * Implements the EasyPermissions callbacks so that the storage request made from the logo toggle
 * can resume into the image picker once it is granted.
 */
public class BillingOptionsActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private TextView currencyButton;
    private TextView localeButton;
    private TextWatcher taxRateWatcher;
    /**
     * Filled on the background thread in loadLocales and maps each locale key to its id; a new map
     * is created on each load.
     */
    private HashMap<String, String> localeIdsByKey;
    /**
     * Maps a locale display name to its key, from the same loop; if a name repeats, the last key
     * wins.
     */
    private HashMap<String, String> keysByName;
    private LocaleHelper localeHelper;
    /**
     * Appended to, not cleared, by loadLocales and then sorted; the two maps are not reordered.
     */
    private ArrayList<String> localeNames = new ArrayList();
    /**
     * Subfolder of the app's external files directory where a resized logo is written as logo.jpg.
     */
    private static final String LOGOS_FOLDER = "08A4415E9D594FF960030B921D42B91E";
    /**
     * Set near the end of onCreate; saveLogo needs it only when it resizes a file.
     */
    private File logoDirectory;
    private ImageView logoView;
    /**
     * Locale shown for the company: loadLocales sets it from the stored key, then each pick in the
     * locale picker replaces it; updateLocaleViews reads it.
     */
    private Locale locale;

    /**
     * Refreshed from store in onCreate and again in saveCompanyLocale before each write.
     */
    Long companyId;
    String[] discountTypes;


    //***************************** ACTIONS

    private void saveCompanyLocale() {
        // The key comes from the button's tag. onCreate sets it from the stored locale and
        // onLocaleSelected replaces it, so a save before the locales finish loading writes the
        // current key back unchanged.
        String key = (String) this.localeButton.getTag(R.id.locale_setup_locale_key);
        this.companyId = store.getId();
        ContentValues values = new ContentValues();
        values.put("_id", this.companyId);
        values.put("co_currency", "");
        values.put("co_locale", key);
        this.database.updateCompany(this.companyId, values);
    }

    private void saveLogo(File logoFile) {
        long fileSize = logoFile.length();
        // Kilobytes are counted as whole thousands of bytes and truncated: 70,999 bytes gives 70
        // and the file is stored as it is, while 71,000 bytes gives 71 and the file is resized.
        long kb = fileSize / 1000;
        // resize/compress if > 70k
        if (Math.round(kb) > 70) {
            // Scales to fit within 400x200, then re-encodes as JPEG quality 70 into the logo
            // folder, leaving the chosen file untouched. If the stream cannot be opened, the
            // error is only printed and the unresized file is stored.
            Bitmap logoBitmap = BitmapScaler.decodeScaled(logoFile.getPath(), 400, 200, BitmapScaler.ScaleMode.FIT);
            try {
                File scaledFile = new File(logoDirectory, "logo.jpg");
                // The name is always logo.jpg, so an earlier resized logo in the folder is
                // overwritten.
                FileOutputStream out = new FileOutputStream(scaledFile);
                logoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();
                // The file to store switches to the scaled copy only after the write has
                // succeeded.
                logoFile = scaledFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The row is reloaded after the save so that updateLogoView reads the new logo from store,
        // not the stale copy.
        this.database.saveCompanyLogo(this.store, logoFile);
        reloadCompany();
        updateLogoView();

        // Made visible even if it was hidden because no logo existed before.
        findViewById(R.id.block_company_logo).setVisibility(View.VISIBLE);

        AppUtils.showLongToast(this, getString(R.string.msg_logo_was_saved));
    }

    /**
     * Reloads the current company first, so the name and address reflect changes made in the
     * company dialog or on another screen.
     */
    private void refreshCompanyInfo() {
        reloadCompany();
        TextView name = (TextView) findViewById(R.id.co_company_name);
        TextView address = (TextView) findViewById(R.id.co_company_address);

        name.setText(store.getName());
        address.setText(store.getAddress());
    }

    /**
     * isNew chooses between updating the current row by its id and inserting a new one; in both
     * cases the screen is refreshed from the database after saving.
     */
    private void showCompanyDialog(String name, String address, final boolean isNew) {
        // show dialog
        String title = getString(isNew ? R.string.title_new_company : R.string.title_edit_company);
        CompanyEditDialog editDialog = (CompanyEditDialog) CompanyEditDialog.newInstance(title, name, address, new CompanyEditDialog.CompanyEditListener() {
            @Override
            public void onSave(String name, String address) {
                ContentValues values = new ContentValues();
                values.put("co_name", name);
                values.put("co_address", address);
                if (!isNew) {
                    values.put("_id", store.getId());
                    database.updateCompany(store.getId(), values);
                } else {
                    // The new row becomes the current company.
                    values.put("co_isdefault", 1);
                    database.insertCompany(values);
                }
                refreshCompanyInfo();
            }

            @Override
            public void onCancel() {
                // Any cancel from the dialog shows the blank-name message, and nothing is written.
                showMessage(getString(R.string.msg_name_cannot_be_blank));
            }
        });
        FragmentManager manager = getSupportFragmentManager();
        editDialog.show(manager, "company_dialog");
    }

    /**
     * Runs on the main thread after loadLocales and after each pick. It writes both tags, so
     * saveCompanyLocale and later picks see the locale just shown.
     */
    private void updateLocaleViews() {
        this.localeButton.setText(LocaleHelper.getDisplayName(this.locale));
        this.localeButton.setTag(R.id.locale_setup_locale_object, this.locale);
        this.localeButton.setTag(R.id.locale_setup_locale_key, LocaleHelper.getLocaleKey(this.locale));
        // The currency symbol shown is derived from the locale and is not read from a stored
        // currency.
        this.currencyButton.setText(LocaleHelper.getCurrencySymbol(this.locale));
    }

    /**
     * Redraws the logo section from store, so callers reload the company first.
     */
    private void updateLogoView() {
        String logo = store.getLogo();
        // A null logo hides the image and its info block and relabels the toggle as add-logo.
        boolean hasLogo = logo != null;
        if (hasLogo) {
            // logo is stored as base64 encoded image data
            byte[] logoBytes = Base64.decode(logo, Base64.DEFAULT);
            Bitmap logoBitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
            logoView.setImageBitmap(logoBitmap);
            TextView sizeView = (TextView) findViewById(R.id.company_logo_size);
            // The size of the stored image data. The division is done on ints, so the value is
            // truncated before rounding.
            String size = Math.round(logoBytes.length / 1000) + " KB";
            String dimensions = logoBitmap.getWidth() + "w  x  " + logoBitmap.getHeight() + "h";
            sizeView.setText(dimensions + ", " + size);
        } else {
            logoView.setImageDrawable(null);
        }
        logoView.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        findViewById(R.id.block_company_logo_info).setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.btn_logo_toggle)).setText(hasLogo ? R.string.title_logo : R.string.title_add_logo);
        findViewById(R.id.block_company_logo);
        // The listener is replaced on each redraw, so only one is attached at a time.
        findViewById(R.id.btn_logo_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                if (!EasyPermissions.hasPermissions(BillingOptionsActivity.this, perms)) {
                    // If either storage permission is missing, request it with code 100 and stop.
                    // onPermissionsGranted then opens the picker.
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(BillingOptionsActivity.this, 100, perms)
                            .setRationale(R.string.permission_rational_device_storage_companylogo)
                            .setPositiveButtonText(R.string.permissions_grant_permission)
                            .setNegativeButtonText("")
                            .build());
                    return;
                }
                // When both permissions are held, the picker opens directly and its result comes
                // back to onActivityResult.
                IntentNavigator.openImagePicker(BillingOptionsActivity.this);
            }
        });
    }


  //***************************** UTILITY


    private void loadLocales() {
        // The locale list is built off the main thread. localeHelper stays null until the
        // background work starts, and onLocaleClick does nothing while it is null.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                localeHelper = LocaleHelper.getInstance();
                localeHelper.context = getApplicationContext();
                keysByName = new HashMap<>();
                localeIdsByKey = new HashMap<>();
                LocaleHelper.LocaleInfo[] infos = localeHelper.getLocales();
                // A null array from getLocales leaves the list and maps empty.
                for (int i = 0; infos != null && i < infos.length; i++) {
                    LocaleHelper.LocaleInfo info = infos[i];
                    String key = info.getKey();
                    String name = info.getName();
                    String id = info.id;
                    localeNames.add(name);
                    keysByName.put(name, key);
                    localeIdsByKey.put(key, id);
                }
                Collections.sort(localeNames);
                // The stored company locale is matched against the loaded set by its key;
                // onPostExecute then shows the result on the main thread.
                locale = LocaleHelper.findLocale(getApplicationContext(), localeHelper,
                        LocaleHelper.getLocaleKey(store.getLocale()));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                updateLocaleViews();
            }
        }.execute();
    }

    /**
     * Builds the body of the support email from OS and device fields. The blank lines at the start
     * put this block below an empty space at the top of the body.
     */
    private String buildDebugInfo() {
        String sysInfo = "";
        sysInfo += "\n\n\n\n\n\n======================";
        sysInfo += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        // SDK is the older string form of the API level.
        sysInfo += "\n OS API Level: " + Build.VERSION.SDK;
        sysInfo += "\n Device: " + Build.DEVICE;
        sysInfo += "\n Model: " + Build.MODEL + " (" + Build.PRODUCT + ")";
        return sysInfo;
    }

    protected void editCompany() {
        // With no company row yet (id 0) the dialog inserts one.
        showCompanyDialog(store.getName(), store.getAddress(), store.getId() == 0);
    }

    /**
     * Call this after every database write. It replaces the cached store and rebuilds both
     * currency formats, with and without the symbol, so later reads see the saved values.
     */
    protected void reloadCompany() {
        store = database.getCurrentCompany();
        currencyFormat = AppUtils.getCurrencyFormat(store, database);
        numberFormat = AppUtils.getCurrencyFormatNoSymbol(store, database);
    }

    /**
     * Anchored to the logo image and offered only when a logo already exists; see the logo
     * button's click handler in onCreate.
     */
    protected void showLogoMenu() {
        PopupMenu menu = new PopupMenu(this, logoView);
        menu.getMenuInflater().inflate(R.menu.billing_company_logo, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_remove) {
                    // delete logo
                    ConfirmDialogBuilder.createConfirmDialog(BillingOptionsActivity.this)
                            .setMessage(getString(R.string.msg_remove_your_existing_logo_))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ContentValues values = new ContentValues();
                                    // Removing writes SQL NULL to the column, then reloads and
                                    // redraws so the view follows the stored value.
                                    values.putNull("co_logo");
                                    database.updateCompany(store.getId(), values);
                                    reloadCompany();
                                    updateLogoView();
                                }
                            }).create().show();
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_edit) {
                    // choose logo
                    Intent intent = new Intent(BillingOptionsActivity.this, ImageChooserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 1 sends the chosen path to the branch in onActivityResult that
                    // checks whether the file exists.
                    startActivityForResult(intent, 1);

                    return true;
                }

                return false;
            }
        });

        menu.show();
    }

    /**
     * type names the list to edit, "invoice" or "estimate" from the buttons in onCreate; nothing
     * here reacts when the list is saved.
     */
    protected void showStatusDialog(final String type) {
        StatusListDialog.showStatus(getSupportFragmentManager(), type, new StatusListDialog.StatusListener() {
            @Override
            public void onSaved() {

            }
        });
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial sends the user to the app settings, because the system will not
        // ask again; a plain denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 100 is the code used by the logo toggle's request, so a grant resumes the picker the
        // user asked for.
        if (requestCode == 100) {
            IntentNavigator.openImagePicker(this);
        }
    }


//***************************** ACT CALLBACKS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
        super.onActivityResult(requestCode, resultCode, results);

        // Code 1 comes from ImageChooserActivity and code 2 from the image picker. Both carry the
        // path in "image_path" and ask for confirmation before replacing an existing logo.
        switch (requestCode) {
            case 2: {
                // Started by IntentNavigator.openImagePicker; the picker returns "image_path",
                // as in case 1 below.
                if (resultCode != RESULT_OK || results == null) return;

                // get selected file
                final String imgpath = results.getStringExtra("image_path");

                // save
                if (AppUtils.isNotBlank(store.getLogo())) {
                    // An existing logo needs confirmation first; declining keeps the old logo.
                    MaterialDialog.Builder builder = ConfirmDialogBuilder.createConfirmDialog(this);
                    builder.setMessage(getString(R.string.msg_replace_your_existing_logo_with_this_one_))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                saveLogo(new File(imgpath));
                            }
                        }).create().show();
                } else {
                    saveLogo(new File(imgpath));
                }
            } break;

            case 1: {
                if (resultCode != RESULT_OK || results == null) return;

                // get selected file
                final String imgpath = results.getStringExtra("image_path");
                final File logoFile = new File(imgpath);
                // A path to a missing file ends here and shows no message.
                if (!logoFile.exists()) {
                    return;
                }

                // save
                if (AppUtils.isNotBlank(store.getLogo())) {
                    MaterialDialog.Builder builder = ConfirmDialogBuilder.createConfirmDialog(this);
                    builder.setMessage(getString(R.string.msg_replace_your_existing_logo_with_this_one_))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                saveLogo(logoFile);
                            }
                        }).create().show();

                } else {
                    saveLogo(logoFile);
                }
            } break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Keeps the keyboard closed when the screen opens, even though the tax rate field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_company_currencydates);

        // ACTION BAR
        String version = AppUtils.getAppVersionName(this);
        String versionTitle = getString(R.string.title_version) + " " + version;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(versionTitle);
            actionBar.setTitle(R.string.title_settings);
            actionBar.setLogo(R.drawable.ic_app_logo);
        }
        setTitle(R.string.title_settings);

        // store is read right after super.onCreate, so it must be set by then.
        companyId = store.getId();
        discountTypes = getResources().getStringArray(R.array.discount_types);

        // COMPANY
        findViewById(R.id.co_company_block).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                editCompany();
            }
        });

        // LOGO
        logoView = (ImageView) findViewById(R.id.company_logo);
        LinearLayout chooseLogo = (LinearLayout) findViewById(R.id.btn_company_logo);
        chooseLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a logo, the menu offers edit or remove; without one, the chooser opens
                // directly with request code 1.
                if (AppUtils.isNotBlank(store.getLogo())) {
                    showLogoMenu();
                } else {
                    // choose logo
                    Intent intent = new Intent(BillingOptionsActivity.this, ImageChooserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1);
                }
            }
        });

        // LOCALE
        localeButton = (TextView) findViewById(R.id.co_locale_btn);
        findViewById(R.id.co_locale_block).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onLocaleClick(view);
            }
        });

        // left these alone; just use them for selector
        Locale currentLocale = store.getLocale();
        // These tags let saveCompanyLocale write the stored key back if the user saves before
        // picking a locale, because locales are still loading at this point.
        localeButton.setTag(R.id.locale_setup_locale_object, currentLocale);
        localeButton.setTag(R.id.locale_setup_locale_key, LocaleHelper.getLocaleKey(currentLocale));
        currencyButton = (TextView) findViewById(R.id.co_currency_btn);
        loadLocales();

        // LISTS
        View listsBlock = findViewById(R.id.block_lists);
        findViewById(R.id.title_lists).setOnClickListener(new CollapseToggle(false, new View[] {listsBlock}));

        // status
        findViewById(R.id.btn_status_invoice).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showStatusDialog("invoice");
            }
        });
        findViewById(R.id.btn_status_estimate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showStatusDialog("estimate");
            }
        });

        // FORM
        View formBlock = findViewById(R.id.block_forms);
        findViewById(R.id.btn_forms).setOnClickListener(new CollapseToggle(false, new View[] {formBlock}));

        // forms
        findViewById(R.id.btn_form_memo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InvoiceNotesDialog.showDialog(getSupportFragmentManager(), getString(R.string.title_memo_and_notes));
            }
        });
        findViewById(R.id.btn_form_signature).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SignatureDialog.showForm(getSupportFragmentManager(), getString(R.string.title_signature));
            }
        });
        findViewById(R.id.btn_form_numbers).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                NumberSequenceDialog.showDialog(getSupportFragmentManager(), getString(R.string.title_transaction_numbers));
            }
        });
        findViewById(R.id.btn_form_others).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FormDefaultsDialog.showDialog(getSupportFragmentManager(), getString(R.string.title_form_defaults));
            }
        });

        // note templates
        findViewById(R.id.btn_note_templates).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                IntentNavigator.openPickTemplate(BillingOptionsActivity.this, null, null);
            }
        });


        // tax
        final ToggleButton taxToggle = (ToggleButton) findViewById(R.id.use_tax);
        final EditText taxrate = (EditText) findViewById(R.id.tax_rate);
        taxToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                boolean useTax = taxToggle.isChecked();
                // Tax type is saved as "2" when on and "1" when off; the read below treats any
                // value other than 1 as on.
                database.savePref(store.getId(), "if_tt", useTax ? "2" : "1");
                reloadCompany();

                if (useTax) {
                    taxrate.setVisibility(View.VISIBLE);
                } else {
                    taxrate.setVisibility(View.GONE);
                    // The field is cleared after the watcher is attached, so the watcher receives
                    // the empty text.
                    taxrate.setText("");
                }
            }
        });
        // setChecked does not fire the click listener, so the starting state is not saved back.
        taxToggle.setChecked(store.getTaxType() != 1);

        taxRateWatcher = new TaxRateWatcher(store.getId(), "if_tr");
        // The stored rate is filled in before the watcher is attached, so loading it does not
        // trigger the watcher.
        taxrate.setText(store.getTaxRate());
        taxrate.addTextChangedListener(taxRateWatcher);
        if (taxToggle.isChecked()) {
            taxrate.setVisibility(View.VISIBLE);
        } else {
            taxrate.setVisibility(View.GONE);
        }

        // discount
        final ToggleButton discountToggle = (ToggleButton) findViewById(R.id.use_discount);
        discountToggle.setChecked(!"1".equals(store.getDiscountType()));
        discountToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                boolean useDiscount = discountToggle.isChecked();
                // Discount is saved as "3" when on and "1" when off; it shows as on for any stored
                // type other than "1".
                database.savePref(store.getId(), "if_dt", useDiscount ? "3" : "1");
                reloadCompany();
            }
        });

        updateLogoView();

        // The folder is created here, after the logo is first drawn; only saveLogo writes to it.
        logoDirectory = new File(AppUtils.getExternalAppFilesDir(this), LOGOS_FOLDER);
        logoDirectory.mkdirs();

        dialogHelper = createDialogHelper(this, 72);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.billing_menu_options, menu);
        return true;
    }

  //***************************** EVENT HANDLERS


    public void onLocaleClick(View v) {
        // Does nothing until loadLocales has created localeHelper.
        if (localeHelper == null) return;
        // A pick saves the key at once, then reloads so the currency formats follow the new
        // locale, then redraws both buttons.
        LocalePickerDialog.show(this, new LocalePickerDialog.LocaleSelectedListener() {
            @Override public void onLocaleSelected(Locale locale) {
                BillingOptionsActivity.this.locale = locale;
                String lostyleKey = LocaleHelper.getLocaleKey(BillingOptionsActivity.this.locale);
                BillingOptionsActivity.this.localeButton.setTag(R.id.locale_setup_locale_key, lostyleKey);
                saveCompanyLocale();
                reloadCompany();
                updateLocaleViews();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
            return true;
        } else if (menuItemId == R.id.menu_backup) {
            IntentNavigator.openMyBackups(this);
            return true;
        } else if (menuItemId == R.id.menu_help) {
            HelpFragment.showHelp(getSupportFragmentManager(), HelpFragment.HelpPage.BILLING_OPTIONS);
            return true;
        } else if (menuItemId == R.id.menu_contact) {
            String support = getString(R.string.data_support_email);
            String debug = buildDebugInfo();
            // The support mail goes out with an empty subject and the device block as its body.
            MailIntents.sendEmail(this, support, "", debug);
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] gResults) {
        super.onRequestPermissionsResult(requestCode, perms, gResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, perms, gResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return to the screen, so the name and address stay
        // current; any failure while reloading is dropped and the old text stays.
        try {
            refreshCompanyInfo();
        } catch (Exception e) {
            // ignore
        }
    }

    public void onSaveClick(View view) {
        // Saves the locale key currently tagged on the locale button.
        saveCompanyLocale();
    }

}
