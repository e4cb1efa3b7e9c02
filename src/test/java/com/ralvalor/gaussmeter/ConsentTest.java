/*
 * Checks the ad consent flow. The consent form appears shortly after start; accepting it sets
 * consentStatus to 1 and puts one AdView into the static adContainer. Opening the info dialog
 * removes the banner, and dismissing the dialog brings it back.
 */
package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConsentTest extends GaugeHost.Base {
    @Test
    public void consentChoiceBringsTheBanner() {
        start();
        MainActivity a = activity;
        FrameLayout container = MainActivity.adContainer;
        waitMs(500);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(form).startsWith("Ads"));
        // The container already holds one child before any choice, though none of it is an AdView
        // yet.
        assertEquals(1, container.getChildCount());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitMs(500);
        assertEquals(1, MainActivity.consentStatus);
        assertEquals(1, views(container, AdView.class, new ArrayList<>()).size());

        press(a.infoX, a.infoY);
        assertEquals(0, views(container, AdView.class, new ArrayList<>()).size());
        Dialog info = ShadowDialog.getLatestDialog();
        info.dismiss();
        waitMs(100);
        assertEquals(1, views(container, AdView.class, new ArrayList<>()).size());
    }
}
