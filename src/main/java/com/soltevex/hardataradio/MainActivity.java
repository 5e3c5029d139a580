/*
 * Main radio screen. It picks the configured station, drives ForegroundService with start and stop
 * intents, and shows play state, volume and social links. Station data is first read from a
 * bundled JSON asset and then requested over the network; the network answer replaces
 * currentStation and calls play(). Static fields (currentStation, isPlaying, resumeAfterBreak,
 * firstCreate, audioManager, mainActivity) outlive each instance, so a recreated activity reuses
 * the loaded station and play state instead of loading them again. Audio focus changes and the
 * becoming-noisy broadcast call stop(), and a stop caused by focus loss is resumed when focus
 * comes back.
 */
package com.soltevex.hardataradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * True only for the first onCreate in the process. It gates audio setup, the permission
     * request and JSON loading, and onCreate clears it at its end.
     */
    private static boolean firstCreate = true;
    /**
     * Placeholder station used until parsed JSON supplies one whose id equals Settings.stationId.
     */
    public static Station currentStation = new Station(-1, false, "Soltevex Radio", "", "", "Emisora fuera de servicio.", "", "", "", "", "", "", "", "");
    /**
     * Static, so a recreated activity knows whether the service was started. It is set only in
     * play() and cleared only in stop().
     */
    private static boolean isPlaying = false;
    /**
     * Set only when a focus loss stopped playback, so the next AUDIOFOCUS_GAIN resumes only in
     * that case.
     */
    private static boolean resumeAfterBreak = false;
    private long pressedTime;        // used to control time when click back button
    private AnimationDrawable backgroundAnimation;
    private static AudioManager audioManager;
    private SeekBar volumeBar;
    private int currentVolume;
    /**
     * Upper limit on visible social buttons. optimizeForDeviceSize lowers it to 4 on screens
     * narrower than 500 px.
     */
    private int maxSocialButtons = 6;
    private TextView artistLbl;
    private TextView songNameLbl;
    private ImageView backgroundAnimationImg;
    private BroadcastReceiver becomingNoisyReceiver, headsetPlugReceiver;
    private IntentFilter becomingNoisyIntent, headsetPlugIntent;
    private static MainActivity mainActivity;       // the screen shown now, which the answer from the net updates

    String[] permissions = new String[]{android.Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Starts false in every new instance. It is set by requestPermissionNotification or by the
     * launcher callback.
     */
    boolean permission_post_notification = false;

    @Override
    public void onBackPressed()
    {
        // Exit only when back is pressed twice within two seconds.
        if (pressedTime + 2000 > System.currentTimeMillis())
        {
            super.onBackPressed();
            finish();
        }
        else
            Toast.makeText(getBaseContext(), "Presione de nuevo para salir", Toast.LENGTH_SHORT).show();

        // The timestamp is updated on every press, so the window counts from the latest press.
        // Presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast
        // twice.
        pressedTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored first so that a network reply arriving later updates this newest screen, not an
        // older instance.
        mainActivity = this;

        optimizeForDeviceSize();
        setupBackgroundAnimation();

        // Only the first creation fetches the audio manager and asks for notification permission.
        // Later instances reuse the static audioManager, which setupVolumeSlider and
        // requestAudioFocus need.
        if (firstCreate)
        {
            setupPlayer();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                if (permission_post_notification == false)
                {
                    requestPermissionNotification();
                }
            }
        }

        // These steps run on every creation because the slider, the receivers and the focus
        // listener belong to this instance.
        setupVolumeSlider();
        requestAudioFocus();
        setupBecomingNoisyReceiver();
        setupHeadsetPlugReceiver();

        // On the first creation station data is loaded. Later, a stopped station is restarted
        // through play(), or, if the service is already playing, only the button and social links
        // are redrawn.
        if (firstCreate)
            loadStationFromJSON();
        else
        {
            if (isPlaying == false)
            {
                play();
            }
            else
            {
                updatePlayer();
                updateSocialButtons();
            }
        }

        firstCreate = false;
    }

    /**
     * Stops the service and gives up audio focus whenever the activity is destroyed. On a
     * recreation such as a rotation, the next onCreate sees isPlaying false and calls play()
     * again.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stop();
        removeAudioFocus();
    }

    /**
     * Sizes the logo to the screen height divided by 3.5; a 1920 px tall screen gives a 548 px
     * logo. It also limits social buttons to 4 below 500 px of width.
     */
    private void optimizeForDeviceSize()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView dineSatLogoImg = findViewById(R.id.imgStationLogo);
        ViewGroup.LayoutParams params = dineSatLogoImg.getLayoutParams();
        params.height = (int)(metrics.heightPixels / 3.5);

        if(metrics.widthPixels < 500)
            maxSocialButtons = 4;
    }

    /**
     * Takes the AnimationDrawable from the image and leaves it hidden and stopped. updatePlayer
     * shows and runs it only when Settings.supportAnimation is true.
     */
    private void setupBackgroundAnimation()
    {
        backgroundAnimationImg = findViewById(R.id.imgBackgroundAnimation);
        backgroundAnimation = (AnimationDrawable) backgroundAnimationImg.getDrawable();
        backgroundAnimationImg.setVisibility(View.GONE);
        backgroundAnimation.stop();
    }

    private void setupPlayer()
    {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void setupVolumeSlider()
    {
        // setup volume bar
        volumeBar = findViewById(R.id.volumeBar);
        // The bar runs from 0 to the music stream maximum, so its progress maps directly to a
        // stream volume index.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        currentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Every progress change writes the volume, including setProgress calls from
                // onKeyDown. Flag 0 shows no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Returns
     * null if the asset cannot be opened or read.
     */
    public String loadJSONFromAsset()
    {
        String json = null;

        try
        {
            InputStream is = getAssets().open(Settings.stationDataFilename);        // local file
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Requests the station JSON with Volley, which calls the listeners on the main thread. The
     * reply goes to mainActivity, the newest screen, which parses it and then tries to play. The
     * error listener is empty, so on failure the asset data stays in place with no stream URL.
     */
    public void AsyncloadJSONFromNet()
    {
        RequestQueue queue = Volley.newRequestQueue(this);           // 'this' is the Context
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, Settings.stationDataURL, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The response object is turned back into a string so it goes through the same
                // parser as the asset text.
                mainActivity.updateStationFromJSONString(response.toString());
                mainActivity.play();
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });

        queue.add(objectRequest);
    }

    /**
     * The asset supplies names and links at once. The station is then disabled and its URL
     * cleared, so play() cannot start until the network copy arrives and onResponse calls it.
     */
    private void loadStationFromJSON()
    {
        // Load local file (if exists)
        String jsonString = loadJSONFromAsset();
        updateStationFromJSONString(jsonString);

        // Disable station, to avoid auto-play until JSON from Net is loaded.
        currentStation.enabled = false;
        currentStation.streamURL = "";

        // Load JSON from internet (async).
        AsyncloadJSONFromNet();
    }

    /**
     * Parses the "station" array and keeps the entry whose stationId equals Settings.stationId; if
     * several match, the last one wins. A bad entry is skipped, a bad document leaves
     * currentStation unchanged, and the social buttons are refreshed in both cases.
     */
    private void updateStationFromJSONString(String jsonString)
    {
        try
        {
            JSONObject jObjectJSON = new JSONObject(jsonString);
            JSONArray jArrayStations = jObjectJSON.getJSONArray("station");

            for(int i=0; i<jArrayStations.length(); i++)
            {
                try
                {
                    JSONObject jObject = jArrayStations.getJSONObject(i);
                    Station newStation = Station.parseStation(jObject);

                    if (newStation.stationId == Settings.stationId)
                    {
                        // A disabled station gets an empty URL, which makes play() refuse to start
                        // it.
                        if (newStation.enabled == false)
                            newStation.streamURL = "";

                        currentStation = newStation;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        this.updateSocialButtons();
    }

    /**
     * Handles the volume keys here so the slider stays in step. The new value is one step from the
     * current stream volume, so 7 becomes 6 or 8, and the system volume panel is shown.
     * setProgress then fires onProgressChanged, which writes the same value again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            currentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC) - 1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            volumeBar.setProgress(currentVolume);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            currentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC) + 1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            volumeBar.setProgress(currentVolume);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles according to the static isPlaying flag; the service itself is never queried.
     */
    public void btnPlayClick(View v)
    {
        if (isPlaying)
            stop();
        else
            play();
    }

    /**
     * On API 26 and later, startForegroundService is used, and the service must then call
     * startForeground. isPlaying turns true once the intent is sent, not when audio actually
     * starts.
     */
    private void play()
    {
        try
        {
            //start player service only if that is not already running
            if (isPlaying == false && currentStation.streamURL.isEmpty() == false)
            {
                Intent startIntent = new Intent(MainActivity.this, ForegroundService.class);
                startIntent.putExtra("streamURL", currentStation.streamURL);
                startIntent.putExtra("stationName", currentStation.name);
                startIntent.putExtra("stationDesc", currentStation.desc);
                startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(startIntent);
                else
                    startService(startIntent);

                isPlaying = true;
                try
                {
                    // The receivers are registered only while playing, so that stop() can
                    // unregister them. Unregistering a receiver that is not registered throws,
                    // which is why stop() wraps that call.
                    this.registerReceiver(becomingNoisyReceiver, becomingNoisyIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        this.registerReceiver(headsetPlugReceiver, headsetPlugIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                updatePlayer();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stop action through startService, clears isPlaying, unregisters the receivers and
     * redraws the button. It does nothing when not playing, so repeated calls from focus loss, the
     * noisy broadcast or onDestroy have no effect.
     */
    public void stop()
    {
        if (isPlaying)
        {
            try
            {
                Intent startIntent = new Intent(MainActivity.this, ForegroundService.class);
                startIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
                startService(startIntent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            isPlaying = false;

            try
            {
                this.unregisterReceiver(becomingNoisyReceiver);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    this.unregisterReceiver(headsetPlugReceiver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            updatePlayer();
        }
    }

    private void setupBecomingNoisyReceiver()
    {
        // register BECOME_NOISY BroadcastReceiver
        becomingNoisyIntent = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The becoming-noisy broadcast fires when audio output is about to leave headphones for
        // the speaker. From API 21 on it always stops playback; below that it stops only if no
        // wired headset is reported.
        becomingNoisyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    stop();
                else if (audioManager.isWiredHeadsetOn() == false)
                    stop();
            }
        };
    }

    private void setupHeadsetPlugReceiver()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // do something when headphones are plugged in and unplugged
            headsetPlugIntent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            headsetPlugReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) { }
            };
        }
    }

    /**
     * Every kind of focus loss, duckable ones included, stops the service fully and records that
     * playback should resume. Regaining focus restarts only after such a loss, so a stop the user
     * chose is not undone.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying)
                {
                    stop();
                    resumeAfterBreak = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeAfterBreak)
                {
                    play();
                    resumeAfterBreak = false;
                }
                break;
        }
    }

    /**
     * Asks for long-term music focus with this activity as the listener for later changes. Returns
     * true only when focus is granted at once.
     */
    private boolean requestAudioFocus()
    {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void removeAudioFocus()
    {
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Sets the play or pause image from isPlaying. When Settings.supportAnimation is true, it also
     * shows and runs the background animation, or hides and stops it.
     */
    public void updatePlayer()
    {
        ImageButton btnPlay = findViewById(R.id.btnPlay);

        if (isPlaying)
        {
            btnPlay.setBackgroundResource(R.drawable.btnpause);

            if(Settings.supportAnimation)
            {
                backgroundAnimation.start();
                backgroundAnimationImg.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            btnPlay.setBackgroundResource(R.drawable.btnplay);

            if(Settings.supportAnimation)
            {
                backgroundAnimationImg.setVisibility(View.GONE);
                backgroundAnimation.stop();
            }
        }
    }

    /**
     * Shows each button whose URL is non-empty, in fixed order, until maxSocialButtons are
     * visible, and hides the rest. With the limit at 4 and all six URLs set, the first four show
     * and the last two are hidden.
     */
    public void updateSocialButtons()
    {
        int count = 0;

        // Facebook URL button.
        ImageButton btnFacebook = findViewById(R.id.btnFacebook);

        if (count < maxSocialButtons && currentStation.facebookURL.isEmpty() == false)
        {
            count++;
            btnFacebook.setVisibility(View.VISIBLE);
        }
        else
            btnFacebook.setVisibility(View.GONE);

        // Twitter URL button.
        ImageButton btnTwitter = findViewById(R.id.btnTwitter);

        if (count < maxSocialButtons && currentStation.twitterURL.isEmpty() == false)
        {
            count++;
            btnTwitter.setVisibility(View.VISIBLE);
        }
        else
            btnTwitter.setVisibility(View.GONE);

        // Instagram URL button.
        ImageButton btnInstagram = findViewById(R.id.btnInstagram);

        if (count < maxSocialButtons && currentStation.instagramURL.isEmpty() == false)
        {
            count++;
            btnInstagram.setVisibility(View.VISIBLE);
        }
        else
            btnInstagram.setVisibility(View.GONE);

        // YouTube URL button.
        ImageButton btnYouTube = findViewById(R.id.btnYouTube);

        if (count < maxSocialButtons && currentStation.youTubeURL.isEmpty() == false)
        {
            count++;
            btnYouTube.setVisibility(View.VISIBLE);
        }
        else
            btnYouTube.setVisibility(View.GONE);

        // Website URL button.
        ImageButton btnWebSite = findViewById(R.id.btnWebSite);

        if (count < maxSocialButtons && currentStation.webSiteURL.isEmpty() == false)
        {
            count++;
            btnWebSite.setVisibility(View.VISIBLE);
        }
        else
            btnWebSite.setVisibility(View.GONE);

        // WhatsApp URL button.
        ImageButton btnWhatsApp = findViewById(R.id.btnWhatsApp);

        if (count < maxSocialButtons && currentStation.whatsAppURL.isEmpty() == false)
        {
            count++;
            btnWhatsApp.setVisibility(View.VISIBLE);
        }
        else
            btnWhatsApp.setVisibility(View.GONE);
    }

    public void btnFacebookClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.facebookURL)));
    }

    public void btnTwitterClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.twitterURL)));
    }

    public void btnInstagramClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.instagramURL)));
    }

    public void btnYouTubeClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.youTubeURL)));
    }

    public void btnWebSiteClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.webSiteURL)));
    }

    public void btnWhatsAppClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.whatsAppURL)));
    }

    /**
     * Formats a string resource with the station name, then appends each non-empty store link
     * after a blank line before opening a share chooser.
     */
    public void btnShareClick(View v)
    {
        String shareText = String.format(getString(R.string.share_text_2), currentStation.name);

        if (currentStation.playStoreAppURL.isEmpty() == false)
            shareText += "\n\r\n\r" + currentStation.playStoreAppURL;

        if (currentStation.appStoreAppURL.isEmpty() == false)
            shareText += "\n\r\n\r" + currentStation.appStoreAppURL;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
    }

    public void btnInfoClick(View v)
    {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    /**
     * If the permission is already granted, no dialog is shown. Otherwise the system request is
     * launched and the callback stores the answer.
     */
    public void requestPermissionNotification()
    {
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED)
        {
            permission_post_notification = true;
            return;
        }

        requestPermissionLauncherNotification.launch(permissions[0]);
    }

    /**
     * Registered while the field is initialised because registerForActivityResult must be called
     * before the activity is started.
     */
    private ActivityResultLauncher<String> requestPermissionLauncherNotification = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>()
    {
        @Override
        public void onActivityResult(Boolean result)
        {
            if (result == true)
                permission_post_notification = true;
            else
                permission_post_notification = false;
        }
    });
}
