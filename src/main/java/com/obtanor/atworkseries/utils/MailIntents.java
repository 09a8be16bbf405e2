/*
 * Opens a chooser of apps that handle a mailto: link, with the recipient in the URI and the
 * subject and body as extras. The fragment variant waits for a result and renders the body from
 * HTML; the activity variant sends the body as plain text.
 */
package com.obtanor.atworkseries.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import androidx.fragment.app.Fragment;

/**
 * Intent utility for email send
 */
public class MailIntents {

    public static void sendEmailForResult(Fragment fragment, int requestCode, String address,
                                          String subject, String email) {

        // A null address becomes an empty recipient, so the mailto URI is still built.
        String[] addresses = (address != null) ? new String[]{address} : new String[]{""};

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", ((addresses != null) ? addresses[0] : ""), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the body into styled text, so any markup in it is interpreted rather
        // than shown.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email));

        fragment.startActivityForResult(Intent.createChooser(emailIntent, null), requestCode);
    }

    public static void sendEmail(Activity activity, String address, String subject, String email) {

        String[] addresses = (address != null) ? new String[]{address} : new String[]{""};

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", ((addresses != null) ? addresses[0] : ""), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, email);

        activity.startActivity(Intent.createChooser(emailIntent, null));
    }

}
