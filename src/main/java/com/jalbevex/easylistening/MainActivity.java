/*
 * Relays live microphone audio to the output: a background thread reads mono 16-bit PCM at 44100
 * Hz from an AudioRecord and writes each chunk to an AudioTrack, whose audio session carries an
 * Equalizer and a LoudnessEnhancer that the seek bars drive. onCreate builds the audio objects,
 * view bindings, ads and service intent once, and onDestroy or the exit menu item releases them. A
 * granted microphone permission triggers recreate, so everything is built again. Slider positions
 * can be saved under a name through DatabaseHelper and restored from a popup menu backed by a
 * cursor kept in a field. A separate MediaRecorder writes recordings through MediaStore on Android
 * Q and later, or to a plain file before that, while banner and interstitial ads load on Handler
 * timers.
 */
package com.jalbevex.easylistening;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("ALL")

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * One request object, built in onCreate, is reused for every banner and interstitial load.
     */
    private AdRequest adRequest;
    private FrameLayout adContainer;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    /**
     * Starts false and is set by the ad listener's a method, after which scheduleInterstitial
     * waits 90 s instead of 10 s between loads.
     */
    private boolean interstitialLoaded;
    /**
     * Created in onCreate on the main thread. It carries the self-reposting banner reload and the
     * delayed interstitial loads, all of which onDestroy removes with a null token.
     */
    private Handler handler;

    Intent serviceIntent;
    DatabaseHelper configStore;
    /**
     * Holds the result of the latest load-button query. It stays open while that click's popup
     * menu can still be picked from, and is closed at the start of the next click.
     */
    Cursor savedConfigCursor;
    private Button addButton;
    private Button loadButton;
    /**
     * Set only before Q, where recordings go to a file path. On Q and later the output is a
     * MediaStore descriptor and this field is left unchanged.
     */
    String recordedFilePath=null;

    /**
     * Built in onCreate with ten times the minimum buffer. Without the microphone permission it is
     * not initialized, which onswitchclick checks before starting the loop.
     */
    AudioRecord audioRecord;
    /**
     * The relay loop writes here. Its audio session id is what the LoudnessEnhancer and Equalizer
     * attach to, so the effects only shape this track's output.
     */
    public AudioTrack audioTrack;
    public Thread listeningThread;
    private int audioSource ;
    private int sampleRate ;
    private int channelConfig ;
    private int audioFormat ;
    /**
     * Minimum AudioRecord buffer in bytes for the chosen rate, channel and encoding. It is also
     * the AudioTrack buffer size and the chunk size of each read in the loop.
     */
    private int bufferSize ;
    /**
     * startRecording replaces this instance each time after releasing the current one, so this
     * first instance is only ever released.
     */
    private MediaRecorder mediaRecorder = new MediaRecorder();
    LoudnessEnhancer loudnessEnhancer = null;
    AudioManager audioManager;
    SeekBar volumeSeekBar, gainSeekBar;
    private static int audioSessionId;
    ToggleButton playStopButton;
    ToggleButton recordToggle;
    CheckBox eqEnabledCheckBox =null;
    /**
     * Both are overwritten in onCreate from the equalizer's band level range, in millibels, which
     * onProgressChanged scales slider positions onto.
     */
    int minBandLevel= 0, maxBandLevel= 100 ;
    /**
     * Five slots match the five slider rows in the layout. Rows beyond the equalizer's band count
     * are hidden, and bands past the fifth get no slider.
     */
    SeekBar bandSeekBars[] = new SeekBar[5] ;
    TextView bandFreqLabels[] = new TextView[5] ;
    TextView bandDbLabels[] = new TextView[5] ;
    /**
     * The band count reported by the equalizer. It stays 0 until onCreate reads it.
     */
    int numberOfBands = 0;
    Equalizer equalizer = null;
    /**
     * Only the missing ones are requested by checkPermissions. Only the RECORD_AUDIO result is
     * acted on afterwards.
     */
    String requiredPermissions[] = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO",
            "android.permission.BLUETOOTH",
            "android.permission.MODIFY_AUDIO_SETTINGS"
    };

    /**
     * Collects each listed permission not yet granted and requests them all at once with request
     * code 100, which onRequestPermissionsResult matches. The answer arrives later, so false means
     * a request was issued, not that anything was denied.
     */
    private boolean checkPermissions(){

        List<String> requiredPermissionsArrayList = new ArrayList<String>();

        for(String permission : requiredPermissions){
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                requiredPermissionsArrayList.add(permission);
            }
        }

        if(!requiredPermissionsArrayList.isEmpty()){
            ActivityCompat.requestPermissions(this, requiredPermissionsArrayList.toArray(new String[requiredPermissionsArrayList.size()]),100);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Converts the container width from pixels to density-independent units, e.g. 1080 px at
     * density 2.75 gives 392, and passes that with this activity to AdSize.a.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // The cast truncates, so a 392.7 width becomes 392. In onCreate the container has not been
        // laid out yet, so the full screen width is the value used there.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.a(this, adWidth);
    }

    /**
     * Posts a single delayed interstitial load: 90 s once an interstitial has loaded, 10 s before
     * that. The listener's a method calls this again, so each load it reports schedules the next
     * one.
     */
    private void scheduleInterstitial() {
        if (interstitialLoaded) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd(adRequest);
                }
            }, 90000);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd(adRequest);
                }
            }, 10000);
        }
    }

    /**
     * Returns a fixed label for slider index 0 to 4, not the centre frequency the Equalizer
     * reports for that band. Any other index yields an empty string.
     */
    public String getBandLabel(int bandNumber) {
        String freqString="";
        if (bandNumber == 0)
            freqString = "60Hz";
        else if (bandNumber == 1)
            freqString = "230Hz";
        else if (bandNumber == 2)
            freqString = "910Hz";
        else if (bandNumber == 3)
            freqString = "3.6KHz";
        else if (bandNumber == 4)
            freqString= "14KHz";

        return freqString;
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker and second resolution. It forms the start of each
     * recording's file or display name.
     */
    public String getTimestamp() {
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df =new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        return df.format(c);
    }

    /**
     * A fresh MediaRecorder is built on each start, after the previous one is released.
     * MediaRecorder needs this call order: source, then output format, then encoder, then output
     * file, then prepare, then start. Returns whether the recording started.
     */
    public boolean startRecording() {

        // Without the microphone permission setAudioSource throws.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ParcelFileDescriptor file = null;
        // A recorder that was released or already started cannot take the setup calls below, so a
        // new one is built each time regardless of the old one's state.
        mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(705600);
        mediaRecorder.setAudioSamplingRate(44100);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            // On Q and later the recording becomes a MediaStore audio row under
            // Music/EasyListening, and the recorder writes through a descriptor opened for writing
            // on that row.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, getTimestamp() + " EasyListening.m4a");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator
                    + "EasyListening" + "/");

            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            try {
                file = getContentResolver().openFileDescriptor(uri, "w");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If the descriptor could not be opened, no output file is set. prepare then throws,
            // and the exception is only logged, so no recording starts and false is returned.
            if (file != null) {
                mediaRecorder.setOutputFile(file.getFileDescriptor());
            }
        }
        else {

            // Before Q the recording goes to a plain file in an EasyListening folder on external
            // storage, which relies on the storage permissions from requiredPermissions. The path
            // is kept in recordedFilePath.
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "EasyListening");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            recordedFilePath =  folder + "/" + getTimestamp() + " EasyListening.m4a";
            mediaRecorder.setOutputFile(recordedFilePath);
        }

        try {

            // Any failure in prepare or start is only logged and falls through to return false.
            // onRecordClick uses that result to turn the toggle back off.
            mediaRecorder.prepare();
            mediaRecorder.start();
            return true;

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // prepare hands the recorder its own copy of the descriptor, so this one is closed.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Runs in onCreate after the equalizer has been enabled. If this changes the checkbox,
     * onCheckedChanged writes the same value back to the equalizer, so its state is not altered.
     */
    public void syncEqualizerCheckbox() {
        eqEnabledCheckBox.setChecked(equalizer.getEnabled());
    }

    @Override
    public void onBackPressed() {
        // Back only sends the task to the background without finishing the activity, so the relay
        // thread and service keep running. Exiting the app goes through the exit menu item.
        moveTaskToBack(true);
    }

    /**
     * Only the equalizer checkbox registers this listener. Other buttons fall through and are
     * ignored.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == eqEnabledCheckBox)
            equalizer.setEnabled(isChecked);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //ADMOB
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Enable Logcat Messages
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        // OneSignal Initialization
        OneSignal.k(this);
        OneSignal.g("YOUR_ONESIGNAL_APP_ID");

        //*****************************************************************************************
        //Initializing Microphone, Speaker and Track
        audioSource = MediaRecorder.AudioSource.DEFAULT;
        sampleRate = 44100; // 44100 for music
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // The recorder's internal buffer is ten times the minimum, while the track's is the
        // minimum. Each loop pass moves one minimum-size chunk between them.
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize * 10);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        //*****************************************************************************************
        //ADMOB
        adContainer = findViewById(R.id.ad_view_container);
        bannerAdView = new AdView(this);

        bannerAdView.setAdUnitId(getString(R.string.bannerEasy));
        adContainer.addView(bannerAdView);
        // Create an ad request.
        adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);
        // Loads the banner at once, then re-posts itself to reload every 45 s until onDestroy.
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                bannerAdView.loadAd(adRequest);
                handler.postDelayed(this,45000);
            }
        });

        // Interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interEasy));
        // The first interstitial load is posted 10 s out, because interstitialLoaded starts false.
        scheduleInterstitial();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                // Marks the interstitial as loaded and posts the next load 90 s out through
                // scheduleInterstitial.
                interstitialLoaded = true;
                scheduleInterstitial();
                super.a();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void c() {
                super.c();
            }

            @Override
            public void d() {
                super.d();
            }

            @Override
            public void e() {
                super.e();
            }
        });
        //*****************************************************************************************
        // starting Example Service
        serviceIntent = new Intent(this, ExampleService.class);
        serviceIntent.putExtra("inputExtra", "Listening.....");
        // In this class the service is stopped only by the exit menu item. Finishing or destroying
        // the activity in any other way leaves it running.
        startService(serviceIntent);


        configStore=new DatabaseHelper(getApplicationContext());

        bandSeekBars[0] = findViewById(R.id.volume1);
        bandSeekBars[1] = findViewById(R.id.volume2);
        bandSeekBars[2] = findViewById(R.id.volume3);
        bandSeekBars[3] = findViewById(R.id.volume4);
        bandSeekBars[4] = findViewById(R.id.volume5);

        bandFreqLabels[0] = findViewById(R.id.text2);
        bandFreqLabels[1] = findViewById(R.id.text3);
        bandFreqLabels[2] = findViewById(R.id.text4);
        bandFreqLabels[3] = findViewById(R.id.text5);
        bandFreqLabels[4] = findViewById(R.id.text6);

        bandDbLabels[0] = findViewById(R.id.texteq2);
        bandDbLabels[1] = findViewById(R.id.texteq3);
        bandDbLabels[2] = findViewById(R.id.texteq4);
        bandDbLabels[3] = findViewById(R.id.texteq5);
        bandDbLabels[4] = findViewById(R.id.texteq6);

        Snackbar snackbar =Snackbar.make(findViewById(R.id.main), "Make Sure Your Headset is Connected Properly.", Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.snack));
        snackbar.show();

        playStopButton = findViewById(R.id.playstop);
        recordToggle=findViewById(R.id.recording);
        eqEnabledCheckBox = findViewById(R.id.enabled);
        eqEnabledCheckBox.setOnCheckedChangeListener(this);

        // The LoudnessEnhancer and Equalizer below both attach to this session. This ties their
        // effect to the relayed audio.
        audioSessionId = audioTrack.getAudioSessionId();

        loudnessEnhancer = new LoudnessEnhancer(audioSessionId);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at volume 0 to match the volume slider at 0, so nothing is heard
        // until the user raises it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        volumeSeekBar = findViewById(R.id.seekBar1);
        volumeSeekBar.setProgress(0);
        gainSeekBar = findViewById(R.id.seekBar2);
        gainSeekBar.setProgress(0);

        // MasterVolume
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Slider positions map one to one onto the music stream's volume index, since the slider's
        // maximum is the stream's maximum.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // Gain
        gainSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Target gain is in millibels, so each slider step adds 1 dB: position 5 sets 500
                // mB. The effect is re-enabled on every change, so it is active once the slider
                // has moved.
                loudnessEnhancer.setTargetGain(progress * 100);
                loudnessEnhancer.setEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Runtime permissions exist only from M onward. A microphone grant comes back through
        // onRequestPermissionsResult, which recreates the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!checkPermissions())  {
                checkPermissions();
            }

        }

        // Setting  Equalizer
        equalizer = new Equalizer(1, audioTrack.getAudioSessionId());
        if(equalizer != null) {
            equalizer.setEnabled(true);

            // Read Band information
            this.numberOfBands = equalizer.getNumberOfBands();

            short bandLevelRange[] = equalizer.getBandLevelRange();
            minBandLevel = bandLevelRange[0];
            maxBandLevel = bandLevelRange[1];

            // Only the first five bands get a listener and a label, since there are five slider
            // slots.
            for (int i = 0; (i < numberOfBands) && (i < 5); i++) {

                bandSeekBars[i].setOnSeekBarChangeListener(this);

                bandFreqLabels[i].setText(getBandLabel(i));
            }
        }
        // Hides the rows that have no equalizer band. With 3 bands, rows 3 and 4 are hidden, and
        // with 5 or more the loop does nothing.
        for (int i=numberOfBands;i<5;i++) {
            bandSeekBars[i].setVisibility(View.GONE);
            bandFreqLabels[i].setVisibility(View.GONE);
            bandDbLabels[i].setVisibility(View.GONE);
        }

        syncEqualizerCheckbox();

        //Saving Equalizer Settings
        addButton =findViewById(R.id.add);
        // Saves a named row holding slider positions, not dB or millibel values. Restoring sets
        // the sliders, and their listeners then reapply volume, gain and band levels.
        addButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                @SuppressLint("InflateParams") final View promptsView = inflater.inflate(R.layout.alertmessage, null);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                final EditText userInput = promptsView.findViewById(R.id.nameconfi);
                final Button cancelButton = promptsView.findViewById(R.id.cancelconfiguration);
                final Button saveButton = promptsView.findViewById(R.id.saveconfiguration);

                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setView(promptsView);

                // create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();

                Objects.requireNonNull(alertDialog.getWindow()).setGravity(Gravity.CENTER);

                alertDialog.show();

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.main), "Configuration not Saved.", Snackbar.LENGTH_SHORT);
                        Objects.requireNonNull(snackbar.getView()).setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.snack));
                        snackbar.show();
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty name leaves the dialog open with a prompt. Every other path
                        // dismisses the dialog after showing its result.
                        if (userInput.length() == 0) {
                            Snackbar snackbar =Snackbar.make(findViewById(R.id.main), "Please Enter the Name.", Snackbar.LENGTH_SHORT);
                            Objects.requireNonNull(snackbar.getView()).setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.snack));
                            snackbar.show();
                        } else {
                            // All five band positions are stored, including hidden rows, so each
                            // row always has the same columns. The boolean from
                            // insertConfiguration chooses the message.
                            if (configStore.insertConfiguration(userInput.getText().toString(), volumeSeekBar.getProgress(), gainSeekBar.getProgress(),
                                    bandSeekBars[0].getProgress(), bandSeekBars[1].getProgress(), bandSeekBars[2].getProgress(),
                                    bandSeekBars[3].getProgress(), bandSeekBars[4].getProgress())) {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.main), "Configuration Saved.", Snackbar.LENGTH_SHORT);
                                Objects.requireNonNull(snackbar.getView()).setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.snack));
                                snackbar.show();
                                //displaying interstitial ad
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                }
                            } else {
                                Snackbar snackbar =Snackbar.make(findViewById(R.id.main), "Configuration not Saved...Try Again.", Snackbar.LENGTH_SHORT);
                                Objects.requireNonNull(snackbar.getView()).setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.snack));
                                snackbar.show();
                            }
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        //Loading Saved Configuration
        loadButton =findViewById(R.id.load);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the menu on every click from a fresh query, closing the previous
                // click's cursor. The cursor stays in the field so the item listener can read the
                // chosen row.
                PopupMenu popupMenu = new PopupMenu(MainActivity.this,v);
                if (savedConfigCursor != null) {
                    savedConfigCursor.close();
                }
                savedConfigCursor=configStore.getConfigurations();
                // A null or empty result shows only the snackbar, and the popup is shown with no
                // items.
                if(savedConfigCursor!=null && savedConfigCursor.getCount()>0){
                    for(int i=0;savedConfigCursor.moveToNext();i++){
                        //Adding Preferences Title to the Menu
                        popupMenu.getMenu().add(Menu.NONE,i,Menu.NONE,savedConfigCursor.getString(1));
                    }
                }
                else {
                    Snackbar snackbar =Snackbar.make(findViewById(R.id.main), "You Don't have any Saved Configuration.", Snackbar.LENGTH_SHORT);
                    Objects.requireNonNull(snackbar.getView()).setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.snack));
                    snackbar.show();
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item id equals the row position given while building the menu, so
                        // this selects the chosen row from the cursor still held in the field.
                        savedConfigCursor.moveToPosition(item.getItemId());

                        //As Column 2 Corresponds to Volume Seekbar
                        volumeSeekBar.setProgress(savedConfigCursor.getInt(2));

                        //As Column 3 Corresponds to Gain Seekbar
                        gainSeekBar.setProgress(savedConfigCursor.getInt(3));

                        //Setting Equalizer Seekbar
                        bandSeekBars[0].setProgress(savedConfigCursor.getInt(4));
                        bandSeekBars[1].setProgress(savedConfigCursor.getInt(5));
                        bandSeekBars[2].setProgress(savedConfigCursor.getInt(6));
                        bandSeekBars[3].setProgress(savedConfigCursor.getInt(7));
                        bandSeekBars[4].setProgress(savedConfigCursor.getInt(8));

                        return true;
                    }
                });
                popupMenu.show();

            }
        });
    }


    //***********************************************************************************************
    //Options Menu

    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.option, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        // Ends the playback loop and the pending ad loads, and frees what onCreate built, as a
        // recreated activity builds its own.
        isListening = false;
        handler.removeCallbacksAndMessages(null);
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        audioRecord.release();
        audioTrack.release();
        equalizer.release();
        loudnessEnhancer.release();
        mediaRecorder.release();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.feedback:

                // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps, and the
                // recipient and subject go in extras.
                Intent sendemail = new Intent(Intent.ACTION_SENDTO);
                sendemail.setType("plain/text");
                sendemail.setData(Uri.parse("mailto:"));

                sendemail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                sendemail.putExtra(Intent.EXTRA_SUBJECT, "Feedback for EasyListening-Hearing Aid App");
                sendemail.putExtra(Intent.EXTRA_TEXT, "");

                startActivity(Intent.createChooser(sendemail, "Send Mail..."));
                return true;

            case R.id.pp:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/policy.html")));
                return (true);

            case R.id.info:

                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                // Shows the info layout in a centered dialog that back can cancel.
                @SuppressLint("InflateParams") final View infoPromptsView = inflater.inflate(R.layout.activity_infoactivity, null);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setView(infoPromptsView);

                // create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();
                Objects.requireNonNull(alertDialog.getWindow()).setGravity(Gravity.CENTER);

                alertDialog.show();

                return (true);

            case R.id.exit_App:

                // Exit stops the relay loop, then stops and releases the recorder and track only
                // while they are active. System.exit ends the process right after finish, so these
                // releases free the audio objects rather than onDestroy.
                isListening = false;

                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }

                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
                mediaRecorder.release();
                mediaRecorder = null;
                loudnessEnhancer.release();
                loudnessEnhancer = null;
                stopService(serviceIntent);
                finish();
                System.exit(0);
                return (true);

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void onPause() {
        // Pauses the banner view while the activity is hidden. The handler keeps posting banner
        // reloads meanwhile.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }


    /**
     * Treats the position as a percentage of the device's millibel range. With a range of -1500 to
     * 1500, position 75 gives -1500 + 3000*75/100 = 750 mB in integer arithmetic.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(equalizer != null) {

            int newValue = (minBandLevel + (maxBandLevel - minBandLevel) * progress / 100);

            for (int i = 0; i < numberOfBands; i++) {

                if (bandSeekBars[i] == seekBar) {

                    equalizer.setBandLevel((short) i, (short) newValue);

                    // The label uses a fixed scale of plus or minus 15 dB around position 50,
                    // independent of the device range. Position 75 gives (75-50)*15/50 = 7.5 dB.
                    bandDbLabels[i].setText(Double.toString((double)(bandSeekBars[i].getProgress()-50) *15 / 50) + " dB");
                    break;
                }
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Runs after the toggle has already flipped: checked means start a recording, unchecked means
     * stop one.
     */
    public void onRecordClick(View view) {
        if (recordToggle.isChecked()) {

            // A recording that could not start leaves the toggle off.
            boolean started = startRecording();
            recordToggle.setChecked(started);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main), started ? "Recording Started....." : "Recording not Started.", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.snack));
            snackbar.show();
        }
        else {
            String message = "Recording not Saved";
            try {
                // stop throws if the recorder never started or captured no data. The message then
                // stays not saved, and the recorder is left for the next startRecording to
                // release.
                mediaRecorder.stop();
                message = "Recording Saved";
            }

            catch (IllegalStateException e) {
                e.printStackTrace();
            }

            catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

            Snackbar snackbar = Snackbar.make(findViewById(R.id.main), message, Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.snack));
            snackbar.show();
        }
    }


    //**********************************************************************************************
    //Permissions Dialog
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the microphone's result is checked. recreate reruns onCreate so the audio objects
        // are built again now that permission is held.
        if(requestCode == 100){
            // indexOf gives -1 when the microphone was not part of this request, for example when
            // it was already granted, so recreate is skipped.
            int microphone = Arrays.asList(permissions).indexOf("android.permission.RECORD_AUDIO");
            if(microphone>=0 && grantResults[microphone]==PackageManager.PERMISSION_GRANTED){
                recreate();
            }
        }
    }


    //***********************************************************************************************
    //Playing Audio

    private volatile boolean isListening = false;

    /**
     * Each switch-on starts a new thread that copies microphone input to the track until
     * isListening is cleared.
     */
    public void onswitchclick(View v) {

        if (playStopButton.isChecked()){
            // Without the microphone permission the recorder was never initialized and cannot
            // start, so the switch goes back off and the permissions are asked for again.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                playStopButton.setChecked(false);
                checkPermissions();
                return;
            }
            // isListening is volatile so that clearing it on the UI thread is seen by the loop. It
            // is set before the thread starts, so a switch-off that comes first is not overwritten.
            isListening = true;
            listeningThread = new Thread(new Runnable() {
                public void run() {
                    // Runs on the new thread, after the UI thread has confirmed the recorder is
                    // initialized.
                    audioRecord.startRecording();

                    byte buffer[] = new byte[bufferSize];

                    // The track may still be playing from a previous switch-on, so play is called
                    // only when it is not.
                    if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                        audioTrack.play();

                    do {
                        // The read blocks until a chunk is ready and returns the byte count or an
                        // error code. The flag is tested only after each write, so one more chunk
                        // can pass after switch-off.
                        int nBytesRead = audioRecord.read(buffer, 0, bufferSize);

                        // ERROR_INVALID_OPERATION is returned when the recorder is not in a usable
                        // state, and that chunk is skipped.
                        if (AudioRecord.ERROR_INVALID_OPERATION != nBytesRead) {
                            audioTrack.write(buffer, 0, nBytesRead);
                        }
                    } while(isListening);
                }
            });

            listeningThread.start();
        }
        else {
            // Clearing the flag ends the loop after its current pass. The recorder and track are
            // only stopped, not released, so the next switch-on reuses them.
            isListening = false;

            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                audioRecord.stop();
            }

            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ) {
                audioTrack.stop();
            }

            // The interstitial is shown only if one has finished loading, and otherwise the
            // switch-off does nothing more.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }
    //END OF MAIN ACTIVITY
}
