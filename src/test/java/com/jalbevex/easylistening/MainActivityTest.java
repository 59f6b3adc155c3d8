/*
 * Robolectric tests that drive MainActivity through its widgets, menus and callbacks, and check
 * the effects on audio objects, the database, the foreground service, permissions and ads. Each
 * test calls setup on its controller to run the activity lifecycle up to resume, then clicks views
 * or sets seek bars. Results are read from activity fields, from private fields through
 * ReflectionHelpers, or from Robolectric shadows. Delayed main-looper work, such as snackbars and
 * ad timers, runs when a test advances the looper with idle or idleFor.
 */
package com.jalbevex.easylistening;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own controller and activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /** True when a view below this one shows exactly this text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The loop condition also guards the cast, so a view that is not a group skips the loop
        // and returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** True when the window shows this text a second on, once a snackbar before it has left. */
    private boolean shows(String text) {
        // idleFor runs every main-looper task due within the next second before the search starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The search starts at the decor view, so it covers the content and any snackbar attached
        // inside it, but not dialogs, which have their own windows.
        return shows(controller.get().getWindow().getDecorView(), text);
    }

    private int progress(int id) {
        // Reads the bar by id rather than through the activity's fields, so the check is on what
        // the screen holds.
        return ((SeekBar) controller.get().findViewById(id)).getProgress();
    }

    /** Sets volume, gain and the five bands, then saves them under the name through the add dialog. */
    private Dialog save(String name, int volume, int gain, int band) {
        MainActivity activity = controller.get();
        activity.volumeSeekBar.setProgress(volume);
        activity.gainSeekBar.setProgress(gain);
        for (int i = 0; i < 5; i++) {
            // Bands take consecutive values, so band 10 stores 10, 11, 12, 13 and 14 in bands one
            // to five; a load test relies on volume5 then reading 14.
            activity.bandSeekBars[i].setProgress(band + i);
        }
        activity.findViewById(R.id.add).performClick();
        // The latest dialog is the one the add click just opened; the name field and the save
        // button are looked up inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameconfi)).setText(name);
        dialog.findViewById(R.id.saveconfiguration).performClick();
        // The dialog is returned so callers can check whether saving closed it.
        return dialog;
    }

    @Test
    public void startShowsScreenAsksPermissionsAndStartsService() {
        MainActivity activity = controller.setup().get();

        assertTrue(activity.findViewById(R.id.main).isShown());
        assertTrue(shows("Make Sure Your Headset is Connected Properly."));
        // Request code 100 is the code that a later test passes to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // getNextStartedService consumes the first recorded startService intent.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ExampleService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void serviceGoesForegroundWithTheListeningNotification() {
        // The activity's own start intent is reused, so the inputExtra it carries becomes the
        // notification text.
        Intent intent = shadowOf(controller.setup().get()).getNextStartedService();
        // Only create is run, so that onStartCommand can be called directly and its return value
        // checked.
        ExampleService service = Robolectric.buildService(ExampleService.class, intent).create().get();

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("easyListeningChannel", notification.getChannelId());
        assertEquals("Listening.....", shadowOf(notification).getContentText());
        // The service names the channel only by id, so the channel's registration and display name
        // are checked separately here.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("EasyListening Channel", manager.getNotificationChannel("easyListeningChannel").getName());
    }

    @Test
    public void listeningCopiesMicrophoneToTrackUntilSwitchedOff() throws InterruptedException {
        MainActivity activity = controller.setup().get();
        View toggle = activity.findViewById(R.id.playstop);

        // The click starts a background thread that starts recording and playback, so the test has
        // to wait for it.
        toggle.performClick();
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, and stops early once the
        // track plays.
        for (int i = 0; i < 500 && activity.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING; i++) {
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, activity.audioRecord.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.audioTrack.getPlayState());

        toggle.performClick();
        // The second click ends the loop; join waits up to 5 seconds for the thread to exit before
        // the stopped states are checked.
        activity.listeningThread.join(5000);
        assertFalse(activity.listeningThread.isAlive());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, activity.audioRecord.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, activity.audioTrack.getPlayState());

        Thread stopped = activity.listeningThread;
        // A released recorder reports an uninitialized state.
        activity.audioRecord.release(); // uninitialized, as when the microphone was denied
        toggle.performClick();
        assertFalse(((ToggleButton) toggle).isChecked());
        // With the recorder uninitialized, the click must leave the toggle unchecked and start no
        // thread, so listeningThread is still the stopped one.
        assertSame(stopped, activity.listeningThread);
    }

    @Test
    public void recordingStoresAnM4aInMusicEasyListening() {
        MainActivity activity = controller.setup().get();
        View toggle = activity.findViewById(R.id.recording);

        // RECORD_AUDIO has not been granted yet, so the toggle springs back and a snackbar reports
        // the failure.
        toggle.performClick();
        assertFalse(((ToggleButton) toggle).isChecked());
        assertTrue(shows("Recording not Started."));
        // Granting the permission on the shadow application lets the second click start recording.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        toggle.performClick();
        // mediaRecorder is private, so it is read by reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertTrue(shows("Recording Started....."));
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The display name must be a dd-dd-dddd date, a hh:mm:ss time, one token without
            // spaces, then EasyListening.m4a, each separated by a single space.
            assertTrue(row.getString(0).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d \\S+ EasyListening\\.m4a"));
            assertEquals("Music/EasyListening/", row.getString(1));
        }

        toggle.performClick();
        // Stopping returns a MediaRecorder to its initial state, which the shadow reports as
        // STATE_INITIAL.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recorder).getState());
        assertTrue(shows("Recording Saved"));
    }

    @Test
    public void volumeSliderSetsMusicStreamVolume() {
        MainActivity activity = controller.setup().get();
        AudioManager audioManager = activity.getSystemService(AudioManager.class);

        // The slider's maximum equals the stream's maximum, so each progress step is one volume
        // step: progress 7 gives stream volume 7.
        assertEquals(audioManager.getStreamMaxVolume(STREAM_MUSIC), activity.volumeSeekBar.getMax());
        activity.volumeSeekBar.setProgress(7);
        assertEquals(7, audioManager.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void gainSliderSetsLoudnessEnhancerTargetGain() {
        MainActivity activity = controller.setup().get();

        activity.gainSeekBar.setProgress(10);
        // LoudnessEnhancer measures target gain in millibels, so progress 10 must give 1000 mB,
        // which is 10 dB.
        assertEquals(1000f, activity.loudnessEnhancer.getTargetGain(), 0f);
        assertTrue(activity.loudnessEnhancer.getEnabled());
    }

    @Test
    public void equalizerSlidersSetBandLevelsOverTheDeviceRange() {
        MainActivity activity = controller.setup().get();
        // The device range is fixed at plus or minus 1500 mB so that the mapping can be traced.
        activity.minBandLevel = -1500;
        activity.maxBandLevel = 1500;

        ((SeekBar) activity.findViewById(R.id.volume3)).setProgress(75);
        // volume3 drives band index 2. The result fits a 0 to 100 slider spread over the range:
        // -1500 + 75 × 3000 / 100 = 750 mB, which the label shows as 7.5 dB.
        assertEquals(750, activity.equalizer.getBandLevel((short) 2));
        assertTrue(shows("7.5 dB"));
        assertTrue(shows("60Hz") && shows("230Hz") && shows("910Hz") && shows("3.6KHz") && shows("14KHz"));

        CheckBox enabled = activity.findViewById(R.id.enabled);
        // The equalizer starts enabled, and clicking the box turns it off.
        assertTrue(enabled.isChecked());
        enabled.performClick();
        assertFalse(activity.equalizer.getEnabled());
    }

    @Test
    public void savedSettingsAreListedAndLoadedBack() {
        controller.setup();
        save("Quiet", 5, 3, 10);
        assertTrue(shows("Configuration Saved."));
        // The sliders are left at Loud's values, so loading Quiet must visibly move them back.
        save("Loud", 9, 6, 80);

        controller.get().findViewById(R.id.load).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Items follow save order, as getConfigurations sorts by id.
        assertEquals(2, menu.size());
        assertEquals("Quiet", menu.getItem(0).getTitle().toString());
        assertEquals("Loud", menu.getItem(1).getTitle().toString());

        // Invoking the popup's listener with item 0 loads Quiet: seekBar1 is the volume, seekBar2
        // the gain, and volume1 to volume5 the bands (10 to 14).
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        assertEquals(5, progress(R.id.seekBar1));
        assertEquals(3, progress(R.id.seekBar2));
        assertEquals(10, progress(R.id.volume1));
        assertEquals(14, progress(R.id.volume5));
    }

    @Test
    public void savingNeedsANameAndLoadingNeedsASavedSetting() {
        controller.setup().get().findViewById(R.id.load).performClick();
        // With no rows saved, the load button shows a snackbar instead of a popup.
        assertTrue(shows("You Don't have any Saved Configuration."));

        Dialog dialog = save("", 5, 3, 10);
        assertTrue(shows("Please Enter the Name."));
        // An empty name leaves the dialog open with a prompt instead of saving.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelconfiguration).performClick();
        assertTrue(shows("Configuration not Saved."));
        // A count of 0 shows that neither the empty-name save nor the cancel wrote a row.
        assertEquals(0, controller.get().configStore.getConfigurations().getCount());
    }

    @Test
    public void optionsMenuMailsOpensPolicyShowsInfoAndExits() {
        MainActivity activity = controller.setup().get();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.feedback);
        // Feedback wraps its mail intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
        shadow.clickMenuItem(R.id.pp);
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://app.example/policy.html", policy.getDataString());
        shadow.clickMenuItem(R.id.info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // System.exit would end the test JVM, so this security manager turns checkExit into an
        // exception. checkPermission is left empty so that installing the manager and removing it
        // in finally are both allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            shadow.clickMenuItem(R.id.exit_App);
            // fail throws an AssertionError, which the catch below does not swallow, so the test
            // fails if exit_App never calls System.exit.
            fail("exit_App did not end the process");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // Stopping the service and finishing the activity happened before exit was reached, so
        // both are still recorded.
        assertEquals(ExampleService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backMovesTaskAndGrantedPermissionRecreates() {
        MainActivity activity = controller.setup().get();

        activity.onBackPressed();
        // Back sends the task behind other tasks instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Only the RECORD_AUDIO result, the second entry, decides the outcome: here it is denied,
        // so the activity is not recreated.
        activity.onRequestPermissionsResult(100, permissions, new int[] {granted, denied});
        assertSame(activity, controller.get());
        activity.onRequestPermissionsResult(100, permissions, new int[] {denied, granted});
        // The recreate runs on the main looper, so the looper must idle before the controller
        // holds a new instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        // The old instance released its recorder and track, and left no message with what 0
        // pending, so nothing of it outlives the recreate.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, activity.audioRecord.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, activity.audioTrack.getState());
        assertFalse(ReflectionHelpers.<Handler>getField(activity, "handler").hasMessages(0));
    }

    @Test
    public void adsShowABannerAndLoadTheInterstitialAfter10ThenEvery90Seconds() {
        MainActivity activity = controller.setup().get();
        // The banner is the first child of its container.
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "interstitialAd");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // The first interstitial load is due 10 seconds after setup: none after 9 seconds, loaded
        // after 10.
        looper.idleFor(Duration.ofSeconds(9));
        assertFalse(interstitial.isLoaded());
        looper.idleFor(Duration.ofSeconds(1));
        assertTrue(interstitial.isLoaded());

        // The switch click uses up the loaded ad, and the next load comes 90 seconds later: none
        // after 89 seconds, loaded after 90.
        activity.onswitchclick(activity.findViewById(R.id.playstop));
        assertFalse(interstitial.isLoaded());
        looper.idleFor(Duration.ofSeconds(89));
        assertFalse(interstitial.isLoaded());
        looper.idleFor(Duration.ofSeconds(1));
        assertTrue(interstitial.isLoaded());
    }
}
