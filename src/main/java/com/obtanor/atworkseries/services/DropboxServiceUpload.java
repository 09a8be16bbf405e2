/*
 * Zips local files and uploads the archive to the Dropbox /myfiles folder in the background,
 * showing progress and result as notifications. onStartCommand posts each intent's extras to a
 * handler on one background HandlerThread created in onCreate, so uploads run one after another.
 * uploadFile reads upload_name and upload_overwrite from those extras to build a timestamped cloud
 * path and choose the write mode. Tapping any of its notifications opens MyFilesActivity.
 */
package com.obtanor.atworkseries.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.WriteMode;

import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.MyFilesActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DropboxServiceUpload extends Service {

    private static int notifyId;
    private NotificationManager notificationManager;
    private volatile Looper looper;
    private volatile UploadHandler handler;

    private void showMessage(String msg) {
        showNotification(msg, null);
    }

    /**
     * The static notifyId field, not the parameter, goes into the notifyid extra. The parameter
     * only decides whether the extra is added.
     */
    private void showNotification(String msg, Integer notifyId) {
        Notification nf = new Notification(2131231134, msg, System.currentTimeMillis());
        //SHOW RESULTS ON NOTIFICATION AREA
        Intent i = new Intent(this, MyFilesActivity.class);
        if (notifyId != null) {
            i.putExtra("notifyid", this.notifyId);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

        AppUtils.createNotification(this, 2131231133, null, msg, contentIntent);
    }

    /**
     * Zips, uploads under /myfiles with a timestamped name, and always deletes the local zip in
     * finally. On any exception the "nothing was uploaded" message replaces the progress message.
     */
    public void uploadFile(Bundle bundle) {
        File invoicesArchive = null;
        try {
            showMessage(getText(R.string.msg_zipping_and_uploading_files_).toString());
            invoicesArchive = FileUtils2.createZipFile(this);

            // Stays the result when createZipFile returns null, so no upload is attempted.
            String msg = getString(R.string.msg_nothing_was_uploaded_);
            if (invoicesArchive != null) {
                // Integer division happens before the double cast, so a 2560-byte archive shows as
                // 2.0.
                msg = getString(R.string.msg_uploading_zip_file_, "" + ((double) (invoicesArchive.length() / 1024)));
                showMessage(msg);

                boolean overwrite = bundle.getBoolean("upload_overwrite", false);
                String uploadFileName = bundle.getString("upload_name");

                // A blank upload_name falls back to the upper-cased my-files title.
                if (AppUtils.isBlank(uploadFileName)) {
                    uploadFileName = getString(R.string.title_my_files).toUpperCase();
                }
                // Two spaces separate the name from a minute-resolution timestamp. With the name
                // Q1 the path becomes /myfiles/V5-Q1  <yyyy-MM-dd HH:mm>.zip.
                uploadFileName = uploadFileName + "  " + (new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                String cloudPath = "/myfiles/V5-" + uploadFileName + ".zip";

                //** NOW UPLOAD FILE
                DbxClientV2Base dbApi = ((BaseApplication) getApplication()).getDropboxClient();
                // With no client, msg still holds the uploading text, and showMessage shows it
                // again below.
                if (dbApi != null) {
                    try (FileInputStream in = new FileInputStream(invoicesArchive)) {
                        // OVERWRITE replaces a file already at cloudPath; ADD never overwrites
                        // one. try-with-resources closes the stream even if the upload throws.
                        dbApi.files().uploadBuilder(cloudPath).withMode( overwrite ? WriteMode.OVERWRITE : WriteMode.ADD) .uploadAndFinish(in);
                    }
                    msg = getString(R.string.msg_zip_file_was_uploaded_to_dropbox);
                }
            }
            showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.msg_nothing_was_uploaded_));
        } finally {
            try {
                if (invoicesArchive != null && invoicesArchive.exists()) {
                    invoicesArchive.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new UploadHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the thread, and uploads still queued are dropped.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = new Message();
        msg.setData(intent.getExtras());
        handler.sendMessage(msg);
        // The service is not restarted after its process is killed, so queued uploads are not
        // redelivered.
        return START_NOT_STICKY;
    }

    private final class UploadHandler extends Handler {
        public UploadHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            uploadFile(msg.getData());
        }
    }

}
