/*
 * Drives IDCardOCRActivity under Robolectric. Each card side is tapped, the camera's output file
 * is filled with a rendered JPEG of text lines, the result is delivered, and the test waits for
 * the OCR progress dialog to close. An OcrServer is started before each test and stopped after it.
 * The first test opens the screen from VideoActivity's camera button and checks that the result
 * JSON reaches the peer through MeetingServer. The others cover an unreadable photo and a photo
 * delivered to a recreated screen.
 */
package com.example.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dorralin.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.engine.MeetingServer;
import standin.ocr.OcrServer;
import testsupport.CleanApp;

/** ID card photos read by the OCR service, from VideoActivity's button to the peer. */
@RunWith(RobolectricTestRunner.class)
public class IDCardOCRActivityTest {
    @Rule public CleanApp clean = new CleanApp();
    /**
     * Set in startOcr and stopped in stopOcr, so each test gets its own server.
     */
    private OcrServer ocr;

    /**
     * Six "key: value" lines; with BACK's three they make the nine fields that
     * bothSidesReadAndSentToThePeer counts.
     */
    private static final String[] FRONT = {"name: ZHANG SAN", "address: NO 8 CHANGAN ROAD", "citizenId: 110101199001011234",
            "gender: MALE", "nation: HAN", "birthday: 1990.01.01"};
    /**
     * Only this side carries validDateBegin, which the second test relies on when it photographs
     * FRONT as the back.
     */
    private static final String[] BACK = {"agency: CITY POLICE", "validDateBegin: 2020.01.01", "validDateEnd: 2040.01.01"};

    @Before
    public void startOcr() throws Exception {
        ocr = OcrServer.start();
    }

    @After
    public void stopOcr() {
        ocr.stop();
    }

    /** A landscape card photo (640 wide) with these text lines, as the camera writes it. */
    private static void writeCard(File file, String... lines) throws Exception {
        // Text is drawn at twice the photo's size and then halved with bilinear scaling, so the
        // saved JPEG is 640x403, the width the first test checks on screen.
        BufferedImage card = new BufferedImage(1280, 806, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1280, 806);
        g.setColor(java.awt.Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("Serif", Font.PLAIN, 72));
        FontMetrics fm = g.getFontMetrics();
        // The first baseline sits one ascent plus a 20 px margin down, so glyph tops are not cut
        // off; each later line drops by one line height plus an 8 px gap.
        int y = fm.getAscent() + 20;
        for (String line : lines) {
            g.drawString(line, 30, y);
            y += fm.getHeight() + 8;
        }
        BufferedImage photo = new BufferedImage(640, 403, BufferedImage.TYPE_INT_RGB);
        Graphics2D p = photo.createGraphics();
        p.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        p.drawImage(card, 0, 0, 640, 403, null);
        // TYPE_INT_RGB has no alpha channel, which the JPEG writer needs; the file is the one the
        // activity named in EXTRA_OUTPUT.
        ImageIO.write(photo, "jpg", file);
    }

    /** Taps a card side; the camera answers through the intent's output file; waits for the OCR's answer. */
    private static void photo(IDCardOCRActivity screen, int side, String... lines) throws Exception {
        screen.findViewById(side).performClick();
        // The tap must start an ACTION_IMAGE_CAPTURE for result; the test takes it from the
        // shadow's queue of started activities.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Written before the result is delivered, so the activity finds the photo when it handles
        // the result.
        writeCard(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), lines);
        // Null data means the activity has to read the photo from the output file rather than from
        // the result intent.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        awaitOcr();
    }

    private static void awaitOcr() throws Exception {
        // The latest dialog is taken to be the OCR progress; it must already be showing, so a
        // request that never started fails here instead of passing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // At most 300 rounds of 50 ms, about 15 s; each round idles the main looper so the task's
        // result, posted there, can dismiss the dialog.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {   // the OCR request runs in an AsyncTask
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    private static String nextStep(IDCardOCRActivity screen) {
        // The right title-bar word finishes the screen with RESULT_OK, and the read fields come
        // back as the OCR_INFO string extra.
        screen.findViewById(R.id.titlebar_tv_right).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra(IDCardOCRActivity.OCR_INFO);
    }

    @Test
    public void bothSidesReadAndSentToThePeer() throws Exception {
        loggedIn();
        VideoActivity video = remoteVideo("agent5");
        video.findViewById(R.id.btn_camera).performClick();
        // The intent VideoActivity started is reused so the OCR screen gets the same extras it
        // would get on the device.
        Intent open = shadowOf(video).getNextStartedActivityForResult().intent;
        IDCardOCRActivity screen = Robolectric.buildActivity(IDCardOCRActivity.class, open).setup().get();

        photo(screen, R.id.view_get_idcard_front, FRONT);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.view_get_idcard_front).getVisibility());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_idcard_front)).getDrawable();
        // 640 is writeCard's width, so the view shows the captured photo, not the placeholder
        // drawable.
        assertEquals(640, shown.getBitmap().getWidth());   // the photo is shown
        photo(screen, R.id.view_get_idcard_back, BACK);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.view_get_idcard_back).getVisibility());

        String info = nextStep(screen);
        // The result is a JSON object with a "type" member and the fields nested under OCR_INFO.
        JSONObject fields = new JSONObject(info).getJSONObject(IDCardOCRActivity.OCR_INFO);
        assertEquals("OCR", new JSONObject(info).getString("type"));
        assertEquals("ZHANG SAN", fields.getString("name"));
        assertEquals("110101199001011234", fields.getString("citizenId"));
        assertEquals("2040.01.01", fields.getString("validDateEnd"));
        // 6 front fields plus 3 back fields gives 9.
        assertEquals(9, fields.length());

        // Hands the OCR screen's result back to VideoActivity; after idling, the peer must have
        // received exactly that string, once.
        shadowOf(video).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
        assertEquals(Arrays.asList(info), MeetingServer.cmdsReceivedBy("agent5"));
    }

    @Test
    public void unreadableSideRestoresItsPictureAndIncompleteInfoIsEmpty() throws Exception {
        // Built without an intent or call; reading does not need a meeting.
        IDCardOCRActivity screen = Robolectric.buildActivity(IDCardOCRActivity.class).setup().get();
        // No line matches a field, so the front is rejected: placeholder back, prompt toast, tap
        // target visible again.
        photo(screen, R.id.view_get_idcard_front, "HELLO WORLD");
        assertEquals(R.drawable.idcard_front,
                shadowOf(((ImageView) screen.findViewById(R.id.iv_idcard_front)).getDrawable()).getCreatedFromResId());
        assertEquals(str(R.string.idcard_upload_front_prompt), toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_get_idcard_front).getVisibility());

        photo(screen, R.id.view_get_idcard_back, FRONT);   // read, but without the back's validDateBegin
        assertEquals(R.drawable.idcard_back,
                shadowOf(((ImageView) screen.findViewById(R.id.iv_idcard_back)).getDrawable()).getCreatedFromResId());
        assertEquals(str(R.string.idcard_upload_back_prompt), toast());

        // Neither side was accepted, so the result is still RESULT_OK but carries an empty string.
        assertEquals("", nextStep(screen));
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsStillRead() throws Exception {
        // The controller is kept so the activity can be recreated mid-capture.
        ActivityController<IDCardOCRActivity> screen = Robolectric.buildActivity(IDCardOCRActivity.class).setup();
        screen.get().findViewById(R.id.view_get_idcard_back).performClick();
        // The request code is saved from the first instance, because the recreated one has no
        // record of the started capture.
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.recreate();   // by the system, while the camera is open
        // The new instance can only find this photo if the output path survives recreation.
        writeCard(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), BACK);
        // Delivered straight to onActivityResult with the original request code, as the system
        // would after recreation.
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        awaitOcr();
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.view_get_idcard_back).getVisibility());
        // Only the photographed side is hidden; the front's tap target is untouched.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.view_get_idcard_front).getVisibility());
    }
}
