/*
 * Tests MainActivity's start, play control, audio focus and routing, volume, share and back
 * handling. Most tests go through AndroidHost.launch with "/stations.json", which the local server
 * serves, or "/missing.json", which gets a 404 and leaves the bundled station in place. Started
 * services and activities are read from ShadowApplication's queues, and isPlaying reads
 * MainActivity's static flag by reflection. Settings fields are static and outlive a test, so the
 * @After method puts back the two that tests change.
 */
package com.soltevex.hardataradio;

import static com.soltevex.hardataradio.AndroidHost.isPlaying;
import static com.soltevex.hardataradio.AndroidHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Its queues keep the intents the app starts. getNextStartedService and getNextStartedActivity
     * each remove one; peekNextStartedService leaves it in place.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    /**
     * The order here fixes the order of characters in visibleSocialButtons and of the paths
     * checked one by one in the wide-screen test.
     */
    private static final int[] SOCIAL = {R.id.btnFacebook, R.id.btnTwitter, R.id.btnInstagram, R.id.btnYouTube, R.id.btnWebSite, R.id.btnWhatsApp};

    /**
     * Returns one character per button, 1 if visible. For example, "110110" means the first,
     * second, fourth and fifth buttons of SOCIAL show, while the third and sixth are hidden.
     */
    private static String visibleSocialButtons(MainActivity activity)
    {
        StringBuilder shown = new StringBuilder();
        for (int id : SOCIAL)
            shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
        return shown.toString();
    }

    /**
     * Returns the resource the play button's background was created from, so play and pause states
     * compare as drawable ids.
     */
    private static int background(MainActivity activity)
    {
        return shadowOf(activity.findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId();
    }

    @After
    public void restoreSettings()
    {
        // stationId 13 and no animation are the values the other tests expect at launch.
        Settings.stationId = 13;
        Settings.supportAnimation = false;
    }

    @Test
    public void startShowsTheBundledStationAndKeepsItWhenTheFetchFails() throws Exception
    {
        MainActivity activity = launch("/missing.json");

        // 13 comes from Settings.stationId.
        assertEquals(13, MainActivity.currentStation.stationId);
        assertEquals("Hardata Radio", MainActivity.currentStation.name);
        assertEquals("", MainActivity.currentStation.streamURL);
        assertFalse(isPlaying());
        assertNull(application.peekNextStartedService());
        // Four at most on a 320 px wide screen, in order, only for non-empty URLs (no Instagram).
        assertEquals("110110", visibleSocialButtons(activity));

        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The logo takes a fixed share of the screen height, truncated. A 700 px tall screen gives
        // 700 / 3.5 = 200 px.
        assertEquals((int) (height / 3.5), activity.findViewById(R.id.imgStationLogo).getLayoutParams().height);
        ImageView animation = activity.findViewById(R.id.imgBackgroundAnimation);
        assertEquals(View.GONE, animation.getVisibility());
        assertFalse(((AnimationDrawable) animation.getDrawable()).isRunning());
        // The permission is asked for when it has not been granted; the next test grants it first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        SeekBar volumeBar = activity.findViewById(R.id.volumeBar);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volumeBar.getMax());
        assertEquals(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), volumeBar.getProgress());
        // The start asks for lasting audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        // Nothing starts while the station has no stream.
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(isPlaying());
        // No host loop runs after the click, so any started service would still be queued here;
        // null shows the click started none.
        assertNull(application.peekNextStartedService());
    }

    @Test
    public void grantedNotificationPermissionIsNotAskedFor() throws Exception
    {
        application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch("/missing.json")).getLastRequestedPermission());
    }

    /**
     * The 600dp wide configuration leaves room for all six social buttons.
     */
    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void servedStationReplacesTheBundledOneAndPlays() throws Exception
    {
        MainActivity activity = launch("/stations.json");

        assertEquals("Hardata Radio en vivo", MainActivity.currentStation.name);
        assertEquals(AndroidHost.stub("/stream.wav"), MainActivity.currentStation.streamURL);
        assertTrue(isPlaying());
        assertEquals(R.drawable.btnpause, background(activity));
        // Six at most on a wide screen; each opens its URL.
        assertEquals("111111", visibleSocialButtons(activity));
        // Each URL is the common base plus this suffix. The website's suffix is empty, so its URL
        // is the base itself.
        String[] paths = {"/facebook", "/twitter", "/instagram", "/youtube", "", "/whatsapp"};
        for (int i = 0; i < SOCIAL.length; i++)
        {
            activity.findViewById(SOCIAL[i]).performClick();
            // Removing the intent each time makes every pass see only the intent from its own
            // click.
            Intent view = application.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://www.vendor.example/hardata" + paths[i], view.getDataString());
        }
    }

    @Test
    public void disabledStationGetsNoStreamAndDoesNotPlay() throws Exception
    {
        // The assertions expect station 7 from the served list to arrive without a stream and not
        // to play.
        Settings.stationId = 7;
        launch("/stations.json");

        assertEquals(7, MainActivity.currentStation.stationId);
        assertEquals("", MainActivity.currentStation.streamURL);
        assertFalse(isPlaying());
    }

    /**
     * True if any registered receiver's filter lists the action.
     */
    private boolean registered(String action)
    {
        return application.getRegisteredReceivers().stream().anyMatch(receiver -> receiver.getIntentFilter().hasAction(action));
    }

    @Test
    public void playButtonStopsAndStartsThePlayerService() throws Exception
    {
        Settings.supportAnimation = true;
        MainActivity activity = launch("/stations.json");
        ImageView animation = activity.findViewById(R.id.imgBackgroundAnimation);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertTrue(((AnimationDrawable) animation.getDrawable()).isRunning());

        activity.findViewById(R.id.btnPlay).performClick();
        // The click queues the stop intent, but nothing hands it to the service here. So the flag,
        // the button and the receivers reflect the activity's own reaction.
        assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION, application.getNextStartedService().getAction());
        assertFalse(isPlaying());
        assertEquals(R.drawable.btnplay, background(activity));
        // The noisy-audio receiver is off while stopped and back on after the next click.
        assertFalse(registered(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(View.GONE, animation.getVisibility());
        assertFalse(((AnimationDrawable) animation.getDrawable()).isRunning());

        activity.findViewById(R.id.btnPlay).performClick();
        Intent start = application.getNextStartedService();
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, start.getAction());
        assertEquals(AndroidHost.stub("/stream.wav"), start.getStringExtra("streamURL"));
        assertEquals("Hardata Radio en vivo", start.getStringExtra("stationName"));
        assertEquals("Señal en vivo del servidor", start.getStringExtra("stationDesc"));
        assertEquals(R.drawable.btnpause, background(activity));
        assertTrue(registered(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(registered(Intent.ACTION_HEADSET_PLUG));
        assertEquals(View.VISIBLE, animation.getVisibility());
    }

    @Test
    public void recreatedActivityPlaysAgainAndHeadphonesPulledStopIt() throws Exception
    {
        launch("/stations.json");
        // recreate replaces the activity, but the static playing flag survives, so the new screen
        // must show pause from the start.
        MainActivity activity = AndroidHost.activity.recreate().get();
        assertTrue(isPlaying());
        assertEquals(R.drawable.btnpause, background(activity));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idling the main looper delivers the broadcast before the flag is read.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(isPlaying());
    }

    @Test
    public void answerThatComesAfterARotationPlaysOnTheNewScreen() throws Exception
    {
        // reset prepares the static state and the list URL without launch's looper runs.
        AndroidHost.reset("/stations.json");
        // create() runs no looper, so the answer can come only once the screen has been recreated.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().recreate().get();
        // Waits up to 10 s of real time for playback to begin on the recreated screen.
        AndroidHost.run(10000, AndroidHost::isPlaying);

        assertTrue(isPlaying());
        assertEquals(R.drawable.btnpause, background(activity));
    }

    @Test
    public void audioFocusLossStopsAndGainResumes() throws Exception
    {
        launch("/stations.json");
        // The listener from the last focus request is called directly, so each change takes effect
        // synchronously.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(isPlaying());
        // Transient loss stops playback and queues a stop intent; regaining focus plays again and
        // queues a start intent.
        assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION, application.getNextStartedService().getAction());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(isPlaying());
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, application.getNextStartedService().getAction());
    }

    @Test
    public void volumeBarAndKeysSetTheMusicVolume() throws Exception
    {
        MainActivity activity = launch("/missing.json");
        SeekBar volumeBar = activity.findViewById(R.id.volumeBar);

        // The bar and the keys both act on STREAM_MUSIC. Progress 5 sets volume 5, one down key
        // makes it 4, two up keys make it 6, and the bar follows each key.
        volumeBar.setProgress(5);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, volumeBar.getProgress());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, volumeBar.getProgress());
    }

    private String sharedText(MainActivity activity)
    {
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir con", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the text/plain intent that carries the message.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheStationWithTheStoreURLsThatAreSet() throws Exception
    {
        // With the list missing, one store URL is shared; the served station adds a second. Each
        // URL follows a "\n\r\n\r" separator.
        assertEquals("Escucha Hardata Radio con esta aplicación.\n\r\n\rhttp://www.vendor.example/hardata/android",
                sharedText(launch("/missing.json")));
        assertEquals("Escucha Hardata Radio en vivo con esta aplicación.\n\r\n\rhttp://www.vendor.example/hardata/android\n\r\n\rhttp://www.vendor.example/hardata/ios",
                sharedText(launch("/stations.json")));
    }

    @Test
    public void backClosesTheAppOnlyWhenPressedTwice() throws Exception
    {
        MainActivity activity = launch("/missing.json");

        // The first back press warns with a toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Presione de nuevo para salir", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
