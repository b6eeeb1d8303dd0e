package com.welvanix.dolphin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebChromeClient;

import com.welvanix.dolphin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPageTest {

    @Test
    public void loadsStartUrlAndReportsTitleAndProgress() {
        ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);

        assertEquals(activity.getString(R.string.dolphin_h5_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(100, activity.webView.getSettings().getTextZoom());

        WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();
        client.onReceivedTitle(activity.webView, "Dolphin");
        client.onProgressChanged(activity.webView, 42);
        assertEquals("Dolphin", activity.getTitle().toString());
        assertEquals(42, activity.progressBar.getProgress());
    }
}
