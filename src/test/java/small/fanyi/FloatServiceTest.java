package small.fanyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import small.card.AppTest;

/** The floating ball and the clipboard translation window. */
public class FloatServiceTest extends AppTest {
    private ServiceController<FloatService> controller;
    private View window;

    private void start(String... settingsOn) {
        SharedPreferences.Editor editor = settings().edit();
        for (String key : settingsOn) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        controller = Robolectric.buildService(FloatService.class, new Intent()).create().startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        window = views.get(views.size() - 1);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    private String card() {
        return ((TextView) window.findViewById(R.id.tvHuaci)).getText().toString();
    }

    private int cardVisibility() {
        return window.findViewById(R.id.llHuaci).getVisibility();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void copiedTextIsTranslatedInTheCardByEitherService() throws Exception {
        start("huaci");
        copy("apple");
        waitFor(() -> "苹果".equals(card()));
        assertEquals(View.VISIBLE, cardVisibility());

        settings().edit().putInt("api", 1).commit();
        copy("good morning");
        waitFor(() -> "好早上".equals(card()));
    }

    @Test
    public void offlineLookupSkipsChineseWhenAskedAndItsOwnCopies() throws Exception {
        network(false);
        dictionary(1, "苹果", "apple", "它是", "it’s");
        start("huaci", "huaciOnly");
        copy("苹果");
        assertEquals("翻译中…", card());
        assertEquals(View.GONE, cardVisibility());
        copy("it’s");
        assertEquals("它是", card());
        copy("apple");
        assertEquals("苹果", card());

        settings().edit().putBoolean("huaciOnly", false).commit();
        window.findViewById(R.id.tvCopy).performClick();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "苹果".equals(clipboard().getText().toString()));
        assertEquals("苹果", card());
    }

    @Test
    public void statusbarResultIsCopiedWhenTheNotificationIsTapped() throws Exception {
        start("huaci", "huaciStatusbar");
        copy("water");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("点击复制到剪贴板", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("水", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(View.GONE, cardVisibility());

        PendingIntent tap = notification.contentIntent;
        assertTrue(shadowOf(tap).isServiceIntent());
        controller.withIntent(shadowOf(tap).getSavedIntent()).startCommand(0, 2);
        waitFor(() -> clipboard().hasPrimaryClip() && "水".equals(clipboard().getText().toString()));
        controller.get().onStartCommand(null, 0, 3);
    }

    @Test
    public void longPressOnCopyTurnsClipboardTranslationOff() {
        network(false);
        dictionary(1, "苹果", "apple");
        start("huaci");
        window.findViewById(R.id.tvCopy).performLongClick();
        assertFalse(settings().getBoolean("huaci", true));
        assertEquals("划词已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(FloatService.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        copy("apple");
        assertEquals("翻译中…", card());

        start("huaci", "floatBall");
        window.findViewById(R.id.tvCopy).performLongClick();
        copy("apple");
        assertEquals("翻译中…", card());
    }

    @Test
    public void floatingBallMovesAndTaps() {
        start("floatBall");
        assertEquals(View.VISIBLE, window.findViewById(R.id.ivFloatBall).getVisibility());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 110, 210);
        touch(MotionEvent.ACTION_UP, 110, 210);
        WindowManager.LayoutParams params = ((MyApplication) app()).getMywmParams();
        assertEquals(100, params.x);
        assertEquals(100, settings().getInt("lastX", 0));
        assertEquals(params.y, settings().getInt("lastY", 0));
        assertNull(shadowOf(app()).getNextStartedActivity());

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(Main.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        window.findViewById(R.id.llHuaci).setVisibility(View.VISIBLE);
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(View.GONE, cardVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
