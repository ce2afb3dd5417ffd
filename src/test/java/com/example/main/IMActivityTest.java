/*
 * Tests the chat screen opened from VideoActivity's IM button. An empty send is refused with a
 * toast. Own and incoming messages are both listed, own on the right and the peer's on the left,
 * with name and time stamps. Chat closes on hang-up, on meeting end and on the title bar's back
 * word.
 */
package com.example.main;

import static org.junit.Assert.*;
import static testsupport.Screens.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.demo.MainActivity2;
import com.dorralin.app.R;
import com.examples.common.VideoSDKHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import standin.engine.MeetingServer;
import testsupport.CleanApp;

/** Chat. */
@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {
    @Rule public CleanApp clean = new CleanApp();

    private static IMActivity openChat(VideoActivity video) {
        video.findViewById(R.id.btn_im).performClick();
        // Returns the IMActivity that the click started.
        return next(IMActivity.class);
    }

    @Test
    public void listsOwnRightOthersLeftAndSends() {
        loggedIn();
        IMActivity chat = openChat(remoteVideo("agent7"));
        EditText input = chat.findViewById(R.id.et_send);
        ListView list = chat.findViewById(R.id.lv_im);
        // Empty input: only the send_null toast, and nothing is added to the list.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(str(R.string.send_null), toast());
        assertEquals(0, list.getAdapter().getCount());

        // before and after bracket the moment both messages are stamped, so checkItem can accept
        // either second.
        long before = System.currentTimeMillis();
        input.setText("hello");
        chat.findViewById(R.id.btn_send).performClick();
        idle();
        // The agent's reply arrives through MeetingServer; imReceivedBy lists own and incoming
        // messages as "sender: text".
        MeetingServer.agentSendsIM("agent7", "hi there");
        idle();
        long after = System.currentTimeMillis();
        // The input box is emptied once its text is sent.
        assertEquals("", input.getText().toString());
        assertEquals(Arrays.asList(ME + ": hello", "agent7: hi there"), MeetingServer.imReceivedBy("agent7"));
        assertEquals(2, list.getAdapter().getCount());
        checkItem(list, 0, ME, "hello", RelativeLayout.ALIGN_PARENT_RIGHT, before, after);
        checkItem(list, 1, "agent7", "hi there", RelativeLayout.ALIGN_PARENT_LEFT, before, after);
    }

    @Test
    public void closesWhenCallHungUpOrMeetingEnds() {
        MainActivity2 main = loggedIn();
        VideoActivity video = remoteVideo("agent7");
        IMActivity chat = openChat(video);
        // Hanging up by the current call id closes both the chat and the video screen.
        MeetingServer.agentHangsUp(VideoSDKHelper.getInstance().getCallId());
        idle();
        assertTrue(chat.isFinishing());
        assertTrue(video.isFinishing());

        // A new call is needed because the first video screen has finished.
        IMActivity chat2 = openChat(remoteVideo("agent8"));
        MeetingServer.stopMeeting();
        idle();
        assertTrue(chat2.isFinishing());
    }

    @Test
    public void titleBarBackWordCloses() {
        loggedIn();
        IMActivity chat = openChat(remoteVideo("agent7"));
        TextView back = chat.findViewById(R.id.titlebar_tv_left);
        assertEquals(str(R.string.back), back.getText().toString());
        back.performClick();
        assertTrue(chat.isFinishing());
    }

    private static void checkItem(ListView list, int position, String from, String text, int side, long before, long after) {
        // A null convertView makes the adapter inflate a fresh row for this position.
        View item = list.getAdapter().getView(position, null, list);
        assertEquals(text, ((TextView) item.findViewById(R.id.tv_msg_text)).getText().toString());
        String nameTime = ((TextView) item.findViewById(R.id.tv_name_time)).getText().toString();
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
        // The stamp may fall on either side of a second boundary between before and after, so both
        // formats are accepted.
        assertTrue(nameTime, nameTime.equals(from + " [ " + hms.format(new Date(before)) + " ]")
                || nameTime.equals(from + " [ " + hms.format(new Date(after)) + " ]"));
        RelativeLayout.LayoutParams head = (RelativeLayout.LayoutParams) item.findViewById(R.id.iv_head).getLayoutParams();
        // RelativeLayout stores a set parent-alignment rule as a nonzero value, so this checks
        // that the head icon is pinned to the expected edge.
        assertNotEquals(0, head.getRules()[side]);
    }
}
