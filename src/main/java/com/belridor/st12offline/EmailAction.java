/*
 * Opens an email whose address, subject and body come from string resources, passing them with the
 * given context to EmailUtils.sendEmail.
 */
package com.belridor.st12offline;

import android.content.Context;
import android.content.res.Resources;

public class EmailAction {
    public void runIntent(Context context) {
        Resources r = context.getApplicationContext().getResources();
        EmailUtils.sendEmail( context, r.getString( R.string.Email_1591238143_123579d8d5_address ), r.getString( R.string.Email_1591238143_123579d8d5_subject ), r.getString( R.string.Email_1591238143_123579d8d5_text ) );
    }
}
