/*
 * Runs MainActivity under Robolectric and calls its JavaScript bridge directly, checking what
 * sendData returns and what it writes under the public Pictures directory. Before each test the
 * activity is rebuilt, and the test takes the WebView from the content view and the bridge
 * registered under "Android". A returned file name means the data was saved; the string "false"
 * means it was refused.
 */
package org.ixrino.carservicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A base64 data URL used as image input for the JPG cases.
     */
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private WebView webView;
    private WebAppInterface bridge;
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView put the WebView as the only child of android.R.id.content.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void savesText() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("note.txt", bridge.sendData("oil changed", "TXT", "note.txt"));
        File saved = new File(pictures, "note.txt");
        assertEquals("oil changed", Files.readString(saved.toPath()));
        // The saved file must also be handed to the media scanner, matched by canonical path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getCanonicalPath()));
    }

    @Test
    public void savesImageAsJpeg() throws Exception {
        assertEquals("car.jpg", bridge.sendData(PNG, "JPG", "car.jpg"));
        byte[] saved = Files.readAllBytes(new File(pictures, "car.jpg").toPath());
        // Joins the first two bytes big-endian, for example 0xFF and 0xD8 give 0xFFD8, the JPEG
        // start marker; masking with 0xFF drops sign extension.
        assertEquals(0xFFD8, (saved[0] & 0xFF) << 8 | saved[1] & 0xFF);
    }

    @Test
    public void rejectsNamesOutsidePicturesAndUnknownTypes() throws Exception {
        assertEquals("false", bridge.sendData("text", "TXT", "../x.txt"));
        assertEquals("false", bridge.sendData(PNG, "JPG", "../x.jpg"));
        assertEquals("false", bridge.sendData("text", "TXT", ""));
        assertEquals("false", bridge.sendData("text", "PNG", "x.png"));
        // This data URL has no base64 marker, so no image can be decoded from it.
        assertEquals("false", bridge.sendData("data:,AAAA", "JPG", "bad.jpg"));
        // Pictures stays empty, and its parent holds only one entry, so no "../" name wrote a file
        // outside Pictures.
        assertEquals(0, pictures.list().length);
        assertEquals(1, pictures.getParentFile().list().length);
    }
}
