package com.belridor.st12offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailUtils {
    /**
     * Opens the user's e-mail app on a message to address. The new-task flag lets the caller hand
     * in the application context.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
