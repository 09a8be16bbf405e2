/*
 * Downloads one Dropbox file revision in the background and installs it into the app's external
 * directory, reporting progress and outcome as notifications. Each start command's extras are
 * wrapped in a Message and posted to a handler on one background HandlerThread created in
 * onCreate. Requests therefore run one at a time, in arrival order, off the main thread. The
 * handler calls downloadFile, which streams into a fixed-name cache file, moves it into place and
 * deletes the cache file. The static notifyId set in onCreate is attached to the result
 * notification's intent for MyFilesActivity.
 */
package com.obtanor.atworkseries.services;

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

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2Base;

import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.MyFilesActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;

public class DropboxServiceDownload extends Service {

    private static int notifyId;
    private volatile Looper looper;
    private volatile DownloadHandler handler;

    /**
     * Static, so any context can dismiss the result notification by the id carried in the notifyid
     * extra.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    private void showMessage(String msg){
        showNotification(msg, null);
    }

    /**
     * The intent opens MyFilesActivity in a fresh task (NEW_TASK plus CLEAR_TASK). The notifyid
     * extra is added only for the result notification, not for progress messages sent through
     * showMessage.
     */
    private void showNotification(String msg, Integer notifyId) {
        //** SHOW RESULTS ON NOTIFICATION AREA
        Intent i = new Intent(this, MyFilesActivity.class);
        if (notifyId != null) {
            i.putExtra("notifyid", notifyId);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        AppUtils.createNotification(this, 2131231133, null, msg, contentIntent);
    }

    /**
     * success becomes true only when a client is available and both the download and the move
     * finish without exception. A null client, a DbxException or an IOException all end in the
     * failure notification.
     */
    public void downloadFile(Bundle bundle) {
        boolean success = false;
        File cacheFile = null;
        try {
            showMessage(getText(R.string.msg_zipping_and_downloading_files_).toString());
            try{
                // The cache name is fixed, so each download overwrites the previous cache file.
                // Requests cannot overlap because they run one at a time on the handler thread.
                cacheFile = new File(AppUtils.getExternalAppFilesDir(this), "BDC7BF0D0583DFDCF67C4198839CC8E6");
                FileOutputStream out = new FileOutputStream(cacheFile);
    
                // When the intent had no extras, Message.getData supplies an empty Bundle, so path
                // and rev are null here.
                String path = bundle.getString("filepath");
                String rev = bundle.getString("rev");
    
                //** NOW DOWNLOAD FILE
                DbxClientV2Base dbApi = ((BaseApplication) getApplication()).getDropboxClient();
                if (dbApi != null) {
                    dbApi.files().download(path, rev).download(out);
                    //** INSTALL FILE
                    FileUtils2.moveFileTo(cacheFile, AppUtils.getExternalAppDir(this));
                    success = true;
                }
            }catch(DbxException e3){
                e3.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                // Runs on every outcome to remove the cache file; a failed delete is ignored.
                try{if(cacheFile != null)cacheFile.delete();}catch(Exception e){}
            }
    
            if (success) {
                showNotification(getString(R.string.msg_zip_file_was_downloaded_and_installed_to_this_device), notifyId);
            } else {
                showNotification(getString(R.string.msg_failed_to_download_or_install_the_zip_file), notifyId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notifyId = R.id.notify_dropbox_myfiles_download;
        // Background-priority thread whose looper serves every download request for this service's
        // lifetime.
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new DownloadHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the thread, and downloads still queued are dropped.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = new Message();
        msg.setData(intent.getExtras());
        handler.sendMessage(msg);
        // The service is not restarted if its process is killed, so queued downloads are not
        // redelivered.
        return START_NOT_STICKY;
    }

    private final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            downloadFile(msg.getData());
        }
    }

}
