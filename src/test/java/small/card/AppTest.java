/*
 * Gives the Robolectric tests their shared setup and helpers. Before each test it removes any
 * offline dictionary, and it gives access to the two preference files. It runs the main looper
 * while worker threads finish. Other helpers fake network states, build a words table where
 * TranslationHelper reads it, pull the MediaPlayer out of a click listener and check downloaded
 * database files. Subclasses inherit the runner and the @Before method.
 */
package small.card;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the app's data, the network, and waiting for the worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Where TranslationHelper.queryFromDb and the update dialogs look for the offline dictionary. */
    public static final File DICTIONARY = new File("data/data/small.card/files/dictionary.db");

    @Before
    public void noDictionary() {
        DICTIONARY.delete();
        // Runs after the file is deleted, since a folder is only removed when empty. If it still
        // holds other files it stays.
        DICTIONARY.getParentFile().delete();
        // Every media source reports a 500 ms duration and a 0 ms preparation delay, so players
        // prepare without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences settings() {
        return app().getSharedPreferences("settings", 0);
    }

    public static SharedPreferences last() {
        return app().getSharedPreferences("last", 0);
    }

    /** Runs the main looper until the worker threads have made the condition true. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about ten seconds plus idle time, before the final
        // assertion fails with "timed out".
        for (int i = 0; i < 500; i++) {
            // Idling first delivers the messages the workers have already posted, so effects made
            // by handler code show up before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a phonetic at a low volume: the sound starts with the audio focus, after a warning. */
    public static void playsQuietly(View voice) throws InterruptedException {
        AudioManager am = (AudioManager) voice.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 on the music stream with no UI flags, low enough for the app's warning.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        voice.performClick();
        waitForToast("音量较低 请调节您的音量");
        waitFor(() -> shadowOf(am).getLastAudioFocusRequest() != null);
    }

    /** The sound player that a tap on the phonetic plays: the one its click listener holds. */
    public static MediaPlayer player(View voice) {
        View.OnClickListener listener = shadowOf(voice).getOnClickListener();
        // Scans the listener's declared fields and returns the first one typed exactly
        // MediaPlayer, or null when there is none.
        for (Field field : listener.getClass().getDeclaredFields()) {
            if (field.getType() == MediaPlayer.class) {
                field.setAccessible(true);
                try {
                    return (MediaPlayer) field.get(listener);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No active network at all (null), or one that is there but not available. */
    public static void network(boolean present) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With true, a WiFi NetworkInfo that is disconnected and not available is installed, which
        // getJSON treats as present but unusable. With false, the active network is null, the
        // offline path.
        shadowOf(cm).setActiveNetworkInfo(present ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED) : null);
    }

    /** An offline dictionary where the app reads it: pairs of Chinese and English. */
    public static void dictionary(int version, String... pairs) {
        DICTIONARY.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DICTIONARY, null);
        // Only the two columns that queryFromDb reads by name. Creating the table again throws, so
        // this runs once per test, after noDictionary has removed the file.
        db.execSQL("CREATE TABLE words (Chinese TEXT, English TEXT)");
        for (int i = 0; i < pairs.length; i += 2) {
            // Bound arguments, so the text may hold quotes. An odd number of strings throws on the
            // last pairs[i + 1].
            db.execSQL("INSERT INTO words (Chinese, English) VALUES (?, ?)", new Object[]{pairs[i], pairs[i + 1]});
        }
        // The version goes into the SQLite header, and downloaded() counts only a version above 0
        // as a real download.
        db.setVersion(version);
        db.close();
    }

    /** True when the app's own files folder holds a downloaded SQLite file of that name. */
    public static boolean downloaded(String name) {
        File file = new File(app().getFilesDir(), name);
        // A missing file has length 0 and short-circuits before the open. Otherwise it is opened
        // with flags 0, read-write, and its user_version must be above 0.
        return file.length() > 16 && SQLiteDatabase.openDatabase(file.getPath(), null, 0).getVersion() > 0;
    }
}
