/*
 * Checks what DemoApp's start leaves behind: an initialized SDK whose data path is DEMO_FILE_DIR,
 * the two assets copied there byte for byte, and no toast. The failure test empties that folder,
 * puts a plain file in its place, runs onCreate again and expects the copy-failure toast and no
 * initialized SDK.
 */
package com.example.main;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.engine.MeetingServer;
import testsupport.CleanApp;

/** The application's start. */
@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {
    @Rule public CleanApp clean = new CleanApp();

    @Test
    public void startInitsSdkAndCopiesAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(MeetingServer.isInitialized());
        assertEquals(new File(DemoApp.DEMO_FILE_DIR).getAbsolutePath(), MeetingServer.sdkDatSavePath());
        for (String name : new String[] {"test_read_pic.jpg", "test_media.mp4"}) {
            try (InputStream asset = app.getAssets().open(name)) {
                // Each copied file must match its asset exactly, not only exist.
                assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(DemoApp.DEMO_FILE_DIR, name).toPath()));
            }
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedCopyShowsToast() throws Exception {
        File dir = new File(DemoApp.DEMO_FILE_DIR);
        for (File f : dir.listFiles()) assertTrue(f.delete());
        // A plain file with the folder's name means the copy can neither use nor create the
        // folder.
        assertTrue(dir.delete() && dir.createNewFile());   // a file where the folder must go

        RuntimeEnvironment.getApplication().onCreate();

        assertEquals("文件复制失败", ShadowToast.getTextOfLatestToast());
        // After a failed copy, the SDK is not initialized.
        assertFalse(MeetingServer.isInitialized());
    }
}
