/*
 * Plays one radio stream inside a started service and keeps that service in the foreground with an
 * ongoing notification. onStartCommand branches on the intent action. The start action takes the
 * stream URL, station name and description from the extras, builds a fresh ExoPlayer through
 * play(), then posts a notification, which goes on a channel on API 26 and later. The stop action
 * stops the player, removes the notification and ends the service. The player field is the only
 * playback state kept between calls: play() releases any earlier player before replacing it, and
 * onDestroy releases the last one.
 */
package com.soltevex.hardataradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ForegroundService extends Service
{
    /**
     * The current player. It is null until the first start action, replaced on each play() call
     * and released in onDestroy.
     */
    private SimpleExoPlayer player;
    private String streamURL;
    /**
     * Channel id for the API 26+ notification. createNotificationChannel must register it before
     * showNotificationO builds a notification on it.
     */
    private static final String CHANNEL_ID = "Soltevex.Radio";

    public ForegroundService() {}

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A null intent or a null action throws at this line and ends in the outer catch. For
            // a START_STICKY service, the system may deliver a null intent when it restarts the
            // service.
            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION))
            {
                try
                {
                    // If the extras bundle is missing, this line throws a NullPointerException. If
                    // the streamURL key is missing, the isEmpty call below throws one instead.
                    // Both are caught by the inner catch, so nothing plays and no notification is
                    // posted.
                    streamURL = intent.getExtras().getString("streamURL");

                    // An empty URL skips both playback and the notification.
                    if (!streamURL.isEmpty())
                    {
                        play(streamURL);

                        // On API 26 and later the channel has to exist before a notification is
                        // posted on it, so it is created first. Older versions have no channels
                        // and take the showNotification path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            createNotificationChannel();
                            showNotificationO(intent.getExtras().getString("stationName"), intent.getExtras().getString("stationDesc"));
                        }
                        else
                            showNotification(intent.getExtras().getString("stationName"), intent.getExtras().getString("stationDesc"));
                    }
                }
                catch (NullPointerException e)
                {
                    // The exception is read but neither logged nor rethrown, so a missing extra
                    // ends the start request without playing anything or showing a notification.
                    e.getMessage();
                }
            }
            else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION))
            {
                // The player stops first, then the foreground notification is removed, and finally
                // stopSelf ends the service, which leads to onDestroy releasing the player.
                stop();
                closeNotification();
                stopSelf();
            }
        }
        catch (Exception e)
        {
            // Any other exception, for example from a null intent, is caught here, so the method
            // still returns START_STICKY.
            e.getMessage();
        }

        // Ask the system to recreate the service if it gets killed.
        return START_STICKY;
    }

    /**
     * Releases the player so its resources go away with the service. The null check is needed
     * because the service can be destroyed before any start action has arrived.
     */
    @Override
    public void onDestroy()
    {
        if (player != null)
            player.release();

        super.onDestroy();
    }

    /**
     * Builds a new ExoPlayer for the given URL and lets it start as soon as enough data is
     * buffered. The bandwidth meter and track selector are made first because the builder takes
     * them.
     */
    public void play(String streamURL)
    {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Releasing the old player before reassigning the field is what keeps two streams from
        // overlapping when a second start action arrives.
        if (player != null)
            player.release();

        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        // The data source factory reads the URL with a user agent derived from the app context.
        // The extractors factory lets the source detect the stream's container format on its own.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "hardataradio"));
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // A progressive source reads the URL as one continuous stream, not as a segmented
        // manifest.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)));

        // prepare starts buffering. setPlayWhenReady(true) then makes playback begin on its own
        // once data is ready, with no further call needed.
        player.prepare(videoSource);
        player.setPlayWhenReady(true);
        // Every callback of this listener is empty, so player errors and state changes get no
        // reaction in this class.
        player.addListener(new Player.EventListener()
        {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) { }
            @Override
            public void onLoadingChanged(boolean b) { }
            @Override
            public void onPlayerStateChanged(boolean b, int i) { }
            @Override
            public void onRepeatModeChanged(int i) { }
            @Override
            public void onShuffleModeEnabledChanged(boolean b) { }
            @Override
            public void onPlayerError(ExoPlaybackException e) { }
            @Override
            public void onPositionDiscontinuity(int i) { }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
            @Override
            public void onSeekProcessed() {}
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) { }
        });
    }

    /**
     * Stops playback but keeps the player object. If it is called before any play(), the null
     * player throws, and the catch below absorbs the exception.
     */
    public void stop()
    {
        try
        {
            player.stop();
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }

    /**
     * Registers the low-importance channel that showNotificationO posts to, so its notifications
     * appear without sound. The method runs on every start action; creating a channel whose id
     * already exists keeps the existing channel.
     */
    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Posts the API 26+ notification and promotes the service to the foreground. Tapping the
     * notification brings MainActivity forward; CLEAR_TOP with SINGLE_TOP reuses an existing copy
     * instead of stacking a new one.
     */
    public void showNotificationO(String title, String text)
    {
        Intent notificationIntent = new Intent(ForegroundService.this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;

        // From API 31 on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there and 0 is passed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(ForegroundService.this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(ForegroundService.this, 0, notificationIntent, 0);

        // setWhen(0) keeps a start time out of the notification, and setOngoing(true) stops the
        // user from swiping it away while the service plays.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .setOngoing(true)
                .build();

        startForeground(2, notification);
    }

    /**
     * Pre-API 26 path that builds a similar notification. The local CHANNEL_ID hides the field,
     * and NotificationCompat ignores the channel on versions without channels.
     */
    public void showNotification(String title, String text)
    {
        final String CHANNEL_ID = "default";
        PendingIntent contentIntent;
        Notification notification;

        Intent notificationIntent = new Intent(ForegroundService.this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // No mutability flag is passed because this path runs only below API 26.
        contentIntent = PendingIntent.getActivity(ForegroundService.this, 0, notificationIntent, 0);

        notification = new NotificationCompat.Builder(ForegroundService.this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(contentIntent)
                .setWhen(0)
                .setOngoing(true)
                .build();

        // keep the notification from being cleared by the user
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.contentIntent = contentIntent;
        // The id comes from Constants, which is the same id closeNotification cancels.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }

    /**
     * Cancels the notification by the Constants id, then leaves the foreground state. With true,
     * stopForeground also removes the foreground notification.
     */
    public void closeNotification()
    {
        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
        stopForeground(true);
    }
}
