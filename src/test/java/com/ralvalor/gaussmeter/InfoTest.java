/*
 * Tests the info dialog's sensor details, its links and that its buttons stay idle while it is
 * open, and the long press that copies the readout to the clipboard. The sensor details come from
 * the magnetometer that start() installs, named "Host magnetometer" with a range of 4900.
 */
package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InfoTest extends GaugeHost.Base {
    @Test
    public void infoShowsTheSensorAndItsLinks() {
        start();
        MainActivity a = activity;
        press(a.infoX, a.infoY);
        Dialog info = ShadowDialog.getLatestDialog();
        String text = dialogText(info);
        assertTrue(text, text.startsWith("Info | "));
        assertTrue(text, text.contains("Magnetic Field Sensor Details: |   Name = Host magnetometer"));
        assertTrue(text, text.contains("Max Range = 4900.0"));
        // A second press while the dialog is open must not open a new one.
        press(a.infoX, a.infoY);   // the buttons wait while the dialog is open
        assertSame(info, ShadowDialog.getLatestDialog());

        press("Tap here for Privacy Policy");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/privacy_policy/pp68.html"));
    }

    @Test
    public void infoWithoutASensor() {
        // Builds the activity without start(), so no magnetometer is installed and the dialog must
        // report that none is present.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        press(activity.infoX, activity.infoY);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("No Magnetic Field Sensor Detected on this Device"));
    }

    @Test
    public void holdingTheReadoutCopiesIt() {
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        waitMs(2000);
        float x = a.helpLeft + a.helpWidth / 2, y = a.helpTop + a.helpHeight / 2;
        // A 600 ms hold or a 30 px drag copies nothing, while an 1100 ms hold copies the readout,
        // so copying needs a long, still press. The field of 30, 40, 0 µT gives 50 µT, which is
        // 0.500 Gauss.
        hold(x, y, 600);
        assertNull(clipboard());
        drag(x, y, x + 30, y);
        assertNull(clipboard());
        hold(x, y, 1100);
        assertTrue(clipboard(), clipboard().startsWith("B = 0.500 Gauss\nMax = 0.500,  Min = 0.500 Gauss\nAverage = 0.5000 Gauss"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\" copied to clipboard"));
    }
}
