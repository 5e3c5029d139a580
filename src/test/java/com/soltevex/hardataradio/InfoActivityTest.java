/*
 * Opens the info screen from MainActivity's info button after a launch whose list request gets a
 * 404, so the bundled station stays current. It then builds InfoActivity from the intent
 * MainActivity started, checks its labels against that station, follows the logo link and closes
 * the screen.
 */
package com.soltevex.hardataradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
    @Test
    public void infoScreenShowsTheStationAndVersion() throws Exception
    {
        // getNextStartedActivity takes intents off this queue one at a time, so each call below
        // sees the next activity that was started.
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        AndroidHost.launch("/missing.json").findViewById(R.id.btnInfo).performClick();
        Intent intent = application.getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();

        assertEquals("Hardata Radio", ((TextView) info.findViewById(R.id.lblStationName)).getText().toString());
        assertEquals("La radio de Hardata", ((TextView) info.findViewById(R.id.lblStationDesc)).getText().toString());
        TextView longDesc = info.findViewById(R.id.lblStationLongDesc);
        // The text is compared with the current station rather than a literal, so the check
        // follows the bundled text.
        assertEquals(MainActivity.currentStation.longDesc, longDesc.getText().toString());
        assertTrue(longDesc.getMovementMethod() instanceof ScrollingMovementMethod);
        assertEquals("v1.0", ((TextView) info.findViewById(R.id.lblVersion)).getText().toString());

        info.findViewById(R.id.imgSoltevexLogo).performClick();
        Intent vendor = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals("http://www.vendor.example/radio", vendor.getDataString());
        // The close button finishes the screen, which isFinishing then reports.
        info.findViewById(R.id.btnClose).performClick();
        assertTrue(info.isFinishing());
    }
}
