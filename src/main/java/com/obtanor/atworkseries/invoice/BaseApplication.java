/*
 * Sets up process-wide services once at start: the database singleton, the image loader and a
 * Dropbox client built from any stored token. It also creates the notification channel, reads the
 * tag mappings and public key from assets, starts the terms manager, and then starts automatic
 * backup. Activities copy the key and mappings from here, and they set the static resumed flag in
 * onResume and onPause so other code can tell whether a screen is in front. Static accessors
 * return fixed preference keys and values used by the license check and the usage prompt.
 */
package com.obtanor.atworkseries.invoice;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import app.data.AccountingDatabase;
import app.data.AppDatabaseHelper;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.obtanor.atworkseries.billing.dialogs.TermsOptionMap;
import com.obtanor.atworkseries.data.JsonHolder;
import com.obtanor.atworkseries.fragment.backup.DropboxSession;
import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.services.backup.BackupService;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application implements TermsOptionMap.TermsLoadListener {
    private static boolean resumed;
    private DbxClientV2 dropboxClient;
    private TermsOptionMap billingManager;
    private JsonHolder tagMappings;
    private String publicKey;
    private Notification backupNotification;

    public TermsOptionMap getBillingManager() {
        return billingManager;
    }

    public JsonHolder getTagMappings() {
        return tagMappings;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public DbxClientV2 getDropboxClient() {
        return dropboxClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppDatabaseHelper help = new AppDatabaseHelper(getApplicationContext());
        // Runs first because activities call AccountingDatabase.getInstance in their onCreate.
        AccountingDatabase.init(help);

        // Initialize the Image Loader
        initImageLoader(getApplicationContext());
        refreshDropboxClient();
        initNotificationChannel();
        loadTagMappings();
        loadPublicKey();
        initBillingManager();

        BackupService.startAutoBackup(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

  protected void startStartupService() {
    Intent intent = new Intent(this, Startup.class);
    startService(intent);
  }

  public void restartStartupService() {
    startStartupService();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public void onTermsLoaded(TermsOptionMap manager) {
      this.billingManager = manager;
  }

  /**
   * Fallback for unset slots in checkLicenseStored, so a missing slot reads as a value that
   * differs from the expected one.
   */
  public static String getDefaultKey(){
      return "D6DEF069DE414D9981C6AF156DD9C53C";
  }

    public static String getThirdKey(){
        return "3462E29060A23E231D37A3238E15B460";
    }

    public static String getFourthKey(){
        return "5F921D76B7AAD163AB3ED03B11171AE7";
    }

    public static String getFirstKey(){
        return "2367446E9598B8E3725FB8A470ADC769";
    }

    public static String getSecondKey(){
        return "43674429873598B8E3725FB8A470ADC462";
    }

    public static String getFifthKey(){
        return "7b33c44a1ad56a0885be3fb931e0a2a0";
    }

    public static String getSixthKey(){return "619f675a011a9929a2a46c2cc416a905";
    }

    /**
     * The value each license slot must equal for checkLicenseStored to return true.
     */
    public static String getExpectedKey(){
        return "222FFC5CF90F4948AAC6CFFCAC83D5CE";
    }

    /**
     * Preference that AccountingDatabase.savePromptFlagIfNeeded sets once the free-use limit is
     * reached; it unlocks nothing.
     */
    public static String getPromptPrefKey(){
        return "76190A4FF06A44968C027588FDAC32A4";
    }

    public static String getPromptPrefValue(){
        return "B546EA94809D4A76BE61AE0D64B485B1";
    }

  /**
   * Initializes the ImageLoader library for this application.  This should be called
   * once before any other methods or classes in the ImageLoader library are used.
   * @param context The application context or an activity context.
   */
  public static void initImageLoader(Context context) {
      // Decoded images are kept in memory at one size each, disk cache files are named by MD5
      // hash, and the most recently queued loads run first.
      ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
              .threadPriority(3)
              .denyCacheImageMultipleSizesInMemory()
              .diskCacheFileNameGenerator(new Md5FileNameGenerator())
              .tasksProcessingOrder(QueueProcessingType.LIFO)
              .build();
      ImageLoader.getInstance().init(config);
  }

    public void releaseDropboxClient() {
        // Revocation errors are printed and ignored, and dropboxClient ends up null either way.
        DbxClientV2Base session = dropboxClient;

        if (session != null) {
            try {
                session.auth().tokenRevoke();
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshDropboxClient();
            dropboxClient = null;
        }
    }

    public Notification getBackupNotification() {
        // Built on first use and cached for every later call.
        if (backupNotification == null) {
            backupNotification = AppUtils.buildNotification(
                    this,
                    R.drawable.ic_action_refresh,
                    getString(R.string.msg_backup_has_started),
                    null,
                    null,
                    BackupService.notificationId
            );
        }

        return backupNotification;
    }

    /**
     * Reflects the last onResume or onPause. Moving between screens sets false in the old screen's
     * onPause and then true in the new screen's onResume, so it ends up true.
     */
    public static boolean isActive() {
        return resumed;
    }

    @Override
    public Context getContext() {
        return this;
    }

    public static void markInactive() {
        resumed = false;
    }

    public static void markActive() {
        resumed = true;
    }

    private void loadPublicKey() {
        try {
            // If the asset can't be read, publicKey stays null and activities copy that null.
            String xorStr = AppUtils.readStreamToString(this.getAssets().open("core/pks.txt"));
            publicKey = AppUtils.xorStringWrapper(xorStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadTagMappings() {
        try {
            // Either failure leaves tagMappings null.
            String mappingsStr = AppUtils.readStreamToString(this.getAssets().open("tags/tag_mappings.txt"));
            JSONObject json = new JSONObject(mappingsStr);
            JsonHolder jsonHolder = new JsonHolder(json);
            tagMappings = jsonHolder;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void refreshDropboxClient() {
        dropboxClient = createDropboxClient();
    }

    private DbxClientV2 createDropboxClient() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DbxClientV2 manager = null;

        // Without a stored token no session is set up, so getDropboxClient returns null until
        // Dropbox is linked.
        String dropboxToken = DropboxSetupFragment.getStoredToken(prefs);
        if (dropboxToken != null) {
            DropboxSession.init(dropboxToken, getString(R.string.app_name));
            manager = DropboxSession.getClient();
        }

        return manager;
    }

    public void initNotificationChannel() {
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Notification channels exist only on API 26+
        CharSequence name = getString(R.string.channel_backups_exports);
        // Creating a channel with an id that already exists is allowed by NotificationManager, so
        // this can run on every start.
        String id = "APP_MESSAGES";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public void initBillingManager() {
        // The null check keeps repeat calls from creating another manager and starting another
        // terms load.
        if (billingManager == null) {
            billingManager = TermsOptionMap.create(this);
            billingManager.loadTerms();
        }
    }
}
