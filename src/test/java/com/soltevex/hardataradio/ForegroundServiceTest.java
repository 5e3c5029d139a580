/*
 * Tests ForegroundService as Android would run it. The playback test launches MainActivity against
 * the served station list and lets AndroidHost.run hand each started-service intent to the service
 * until the local server logs the stream fetch. It then checks the notification and its channel,
 * restarts the service by hand, counts live players, and stops playback from the play button. The
 * empty-URL test builds the service directly, without the activity or the host loop.
 */
package com.soltevex.hardataradio;

import static com.soltevex.hardataradio.AndroidHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest
{
    private final NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /** The players not yet released: each ExoPlayer listens for volume changes until it is. */
    private static long players()
    {
        // A count of 1 after the restart below shows the old player was released, not kept
        // alongside the new one.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction("android.media.VOLUME_CHANGED_ACTION")).count();
    }

    @Test
    public void servicePlaysTheStreamWithAnOngoingNotificationUntilStopped() throws Exception
    {
        MainActivity activity = launch("/stations.json");
        // The server's log lines arrive on another thread, so run polls for this line for up to 10
        // s of real time; the assert below tells a fetch from a timeout.
        AndroidHost.run(10000, () -> AndroidHost.requested("GET /stream.wav 200"));
        assertTrue(AndroidHost.requested("GET /stream.wav 200"));

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Hardata Radio en vivo", shadowOf(notification).getContentTitle());
        assertEquals("Señal en vivo del servidor", shadowOf(notification).getContentText());
        // Ongoing is one bit of flags, so it is masked out.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.notificationicon, notification.getSmallIcon().getResId());
        NotificationChannel channel = notificationManager.getNotificationChannel(notification.getChannelId());
        assertEquals("Soltevex.Radio", channel.getId());
        assertEquals("Radio en vivo", channel.getName());
        assertEquals("Muestra la emisora que está sonando.", channel.getDescription());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Another start, as for another station, replaces the player.
        assertEquals(1, players());
        // startId 2 follows the 1 the host loop used. Calling startCommand directly makes the
        // replacement happen before the count below.
        AndroidHost.service.withIntent(new Intent(activity, ForegroundService.class).setAction(Constants.ACTION.STARTFOREGROUND_ACTION)
                .putExtra("streamURL", AndroidHost.stub("/stream.wav"))).startCommand(0, 2);
        assertEquals(1, players());

        // The click queues a stop intent. run hands it to the service and destroys the service
        // once it has stopped itself, so the checks below see the state after that.
        activity.findViewById(R.id.btnPlay).performClick();
        AndroidHost.run(2000, () -> shadowOf(AndroidHost.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(AndroidHost.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals(0, players());
    }

    @Test
    public void emptyStreamURLPlaysNothing()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class)
                .setAction(Constants.ACTION.STARTFOREGROUND_ACTION).putExtra("streamURL", "");
        ForegroundService service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1).get();
        // No foreground notification means an empty URL never brought the service into the
        // foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
