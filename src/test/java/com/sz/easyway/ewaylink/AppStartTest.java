/*
 * Starts the app as its launcher would and checks the remote screen's first steps. The main layout
 * shows, and with no stereo linked the device list is opened for a result after 1.5 s of looper
 * time. The second test queues both that delayed opening and a handshake reply from the socket,
 * then destroys the activity and checks that neither starts anything afterwards.
 */
package com.sz.easyway.ewaylink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppStartTest extends AppTestBase {

    @Test
    public void startsLikeAPhoneAndOpensTheDeviceListWithNoStereo() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(RemoteActivity.class.getName(), launch.getComponent().getClassName());

        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.layout_main).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.sel_layout).getVisibility());
        // Nothing is opened at once; the list waits on the looper clock, which idleFor advances.
        assertEquals(null, shadowOf(remote).getNextStartedActivity());

        idleFor(1500);
        Intent next = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals(BTClientActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closedWithTheListDelayAndAReplyQueuedRunsNeither() throws Exception {
        ActivityController<RemoteActivity> remote = Robolectric.buildActivity(RemoteActivity.class).setup();
        link();
        socket().getInputStreamFeeder().write(Protocol.LINK_OK.getBytes());
        long end = System.currentTimeMillis() + 5000;
        // Waits in real time until the reading thread has posted the reply to the main looper, so
        // the reply is queued but not yet run when the activity is destroyed; it fails after 5 s.
        while (shadowOf(getMainLooper()).isIdle()) {
            assertTrue("not read", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        // Destroying the activity here, before any looper time passes, leaves both the 1.5 s list
        // opening and the reply pending.
        remote.pause().stop().destroy();
        idleFor(1500);
        assertEquals(null, shadowOf(remote.get()).getNextStartedActivityForResult());
    }
}
