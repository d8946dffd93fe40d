package com.selvinor.videosearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteStandIn;

/**
 * The app's start on its host here (not a test; it asserts nothing): with the site stand-in
 * running, launches the manifest's launcher entry as Android does and prints what the screen holds.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        SiteStandIn.start();
        Activity act = Host.launch();
        View screen = Host.screen(act);
        System.out.println("started " + act.getClass().getName() + " (" + act.getTitle() + ")");
        System.out.println("screen: " + screen.getClass().getSimpleName() + " loaded " + shadowOf((WebView) screen).getLastLoadedUrl());
    }
}
