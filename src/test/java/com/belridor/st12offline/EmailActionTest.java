/*
 * Runs EmailAction on the Robolectric application and checks the activity it starts: a SENDTO
 * intent whose mailto data, recipient array, subject and body all come from the app's string
 * resources.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailActionTest {
    @Test
    public void runIntentOpensTheEmailAppOnTheStringResources() {
        Application app = RuntimeEnvironment.getApplication();
        // With the application as context, the started intent is only recorded on its shadow,
        // where getNextStartedActivity picks it up below.
        new EmailAction().runIntent(app);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // Uri equality compares the whole string, so the data must be exactly "mailto:" followed
        // by the address string, with nothing encoded differently.
        assertEquals(Uri.parse("mailto:" + app.getString(R.string.Email_1591238143_123579d8d5_address)), sent.getData());
        assertArrayEquals(new String[] { app.getString(R.string.Email_1591238143_123579d8d5_address) }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email_1591238143_123579d8d5_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email_1591238143_123579d8d5_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
