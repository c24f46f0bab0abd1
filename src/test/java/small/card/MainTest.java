/*
 * Tests the launcher activity Main one job at a time: typing and translating, pasting, switching
 * service, phonetic playback, offline lookup, the settings panel, dialogs, theming, updates and
 * start-up. Each test gets a freshly set-up activity from the @Before method, after AppTest has
 * removed any offline dictionary. Tests that translate online call waitFor until the worker
 * results, delivered through the main looper, reach the views or the preference files.
 */
package small.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the launcher screen, small.card.Main. */
public class MainTest extends AppTest {
    /**
     * Kept so a test can drive later lifecycle steps, as the start-up test does with pause, stop
     * and destroy.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void open() {
        // setup() runs create, start, postCreate, resume and visible, so the views exist before
        // each test body.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    private TextView tv(int id) {
        return (TextView) main.findViewById(id);
    }

    private String text(int id) {
        return tv(id).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private void type(String text) {
        ((EditText) tv(R.id.etMsg)).setText(text);
    }

    /**
     * Each call takes the next recorded start, so two calls return two different intents.
     */
    private Intent startedActivity() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void translatesTypedTextOnButtonEnterAndMenuKey() throws Exception {
        // Confirms that toasts from earlier tests do not leak in, so the toast checks below see
        // only this test's toasts.
        assertNull(ShadowToast.getTextOfLatestToast());
        // With cleanEt on, the input box should be emptied after translating, which the empty
        // etMsg check below confirms.
        settings().edit().putBoolean("cleanEt", true).commit();
        type("apple");
        click(R.id.btFanyi);
        // Waits for both the visible result and the "last" entry, since TranslateFetchTask writes
        // that entry only after posting the body.
        waitFor(() -> tv(R.id.tvResult).getVisibility() == View.VISIBLE && "apple".equals(last().getString("last", "")));
        assertEquals("apple", text(R.id.tvInput));
        assertEquals("苹果\n\nn. 苹果", text(R.id.tvResult));
        // lastInput and lastResult are keys separate from "last", kept in the same "last" file.
        assertEquals("apple", last().getString("lastInput", ""));
        assertEquals("苹果\n\nn. 苹果", last().getString("lastResult", ""));
        assertEquals("", text(R.id.etMsg));
        // With the box emptied, the main button shows its paste label.
        assertEquals("粘贴翻译", text(R.id.btFanyi));

        type("good morning");
        // An Enter key-down inside the input box starts a translation just like the button.
        tv(R.id.etMsg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> "好早上".equals(text(R.id.tvResult)));
        assertEquals("good morning", text(R.id.tvInput));

        type("water");
        View decor = main.getWindow().getDecorView();
        // Both down and up are sent. The menu key translates the typed text, checked by the input
        // label.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        waitFor(() -> "water".equals(text(R.id.tvInput)));
    }

    @Test
    public void pasteTranslatesTheClipboard() throws Exception {
        // The button with an empty box falls back to the clipboard, which is empty here, so only a
        // toast appears.
        click(R.id.btFanyi);
        assertEquals("剪贴板没有内容", ShadowToast.getTextOfLatestToast());

        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "hello"));
        // Called directly with a null menu. Main pastes the clipboard into the box and translates
        // it.
        main.onCreateOptionsMenu(null);
        assertEquals("hello", text(R.id.etMsg));
        waitFor(() -> text(R.id.tvResult).startsWith("你好"));
    }

    @Test
    public void switchesServiceAndTranslatesAgain() throws Exception {
        type("world");
        // The service button switches api from 0 to 1, saves it and translates the typed text
        // again.
        click(R.id.btChooseApi);
        assertEquals("谷歌", text(R.id.btChooseApi));
        assertEquals(1, settings().getInt("api", 0));
        // Service 1 shows the bare translation, while service 0 below adds a blank line and a
        // part-of-speech line.
        waitFor(() -> "世界".equals(text(R.id.tvResult)));

        // A long click on the main button switches back to service 0.
        tv(R.id.btFanyi).performLongClick();
        assertEquals("有道", text(R.id.btChooseApi));
        assertEquals(0, settings().getInt("api", 1));
        waitFor(() -> "世界\n\nn. 世界".equals(text(R.id.tvResult)));
    }

    @Test
    public void showsPhoneticsAndPlaysTheSound() throws Exception {
        type("apple");
        click(R.id.btFanyi);
        // The phonetic views get click listeners only after the dictionary response has been
        // handled.
        waitFor(() -> tv(R.id.tvVoice1).hasOnClickListeners() && tv(R.id.tvVoice2).hasOnClickListeners());
        assertEquals("ˈæpl英音", text(R.id.tvVoice1));
        assertEquals("ˈæpəl美音", text(R.id.tvVoice2));
        // The third phonetic view stays hidden for English input.
        assertEquals(View.GONE, tv(R.id.tvVoice3).getVisibility());

        // Playback starts so the first two players are in use before the next lookup replaces
        // them.
        playsQuietly(tv(R.id.tvVoice1));
        MediaPlayer en = player(tv(R.id.tvVoice1)), am = player(tv(R.id.tvVoice2));
        type("hello");
        click(R.id.btFanyi);
        // A new lookup installs new players, and the old ones must reach END, that is, be
        // released.
        waitFor(() -> player(tv(R.id.tvVoice1)) != en && player(tv(R.id.tvVoice2)) != am);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(en).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(am).getState());

        type("苹果");
        click(R.id.btFanyi);
        // Chinese input fills the third view and hides the English ones.
        waitFor(() -> "píng guǒ".equals(text(R.id.tvVoice3)));
        assertEquals(View.VISIBLE, tv(R.id.tvVoice3).getVisibility());
        assertEquals(View.GONE, tv(R.id.tvVoice1).getVisibility());
    }

    @Test
    public void looksUpOfflineOrSaysWhyItCannot() {
        // No active network sends getJSON down the offline path, which first finds no dictionary
        // file.
        network(false);
        type("apple");
        click(R.id.btFanyi);
        assertEquals("卡片翻译：离线词库未下载，无法翻译", ShadowToast.getTextOfLatestToast());

        // With "apple" still typed, the first row's English now matches exactly, so the result is
        // that row's Chinese.
        dictionary(1, "苹果；苹果树", "apple", "你好", "hello");
        click(R.id.btFanyi);
        assertEquals("苹果；苹果树", text(R.id.tvResult));
        type("苹果");
        // "苹果" is a substring of the first row's Chinese, so that row's English is returned.
        click(R.id.btFanyi);
        assertEquals("apple", text(R.id.tvResult));
        type("Apple");
        // The case differs from "apple", so no row matches and the not-found pair is shown.
        click(R.id.btFanyi);
        assertEquals("离线词库中未找到", text(R.id.tvResult));
        assertEquals(View.GONE, main.findViewById(R.id.pbLoading).getVisibility());

        type("");
        // The service button also reaches getJSON, whose empty-input toast appears.
        click(R.id.btChooseApi);
        assertEquals("什么都没输入呢", ShadowToast.getTextOfLatestToast());

        // A present but unavailable network leads to the other toast.
        network(true);
        type("apple");
        click(R.id.btFanyi);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPanelSavesEachBoxAndRunsTheService() {
        click(R.id.btSettings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settingsLinearLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llTv).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cbHuaciOnly).getVisibility());
        assertEquals("收起", text(R.id.btSettings));
        assertTrue(main.findViewById(R.id.btSettings).isShown());
        // Cleared so the next check sees only the service started by the huaci box.
        shadowOf(main).clearStartedServices();

        click(R.id.cbHuaci);
        assertTrue(settings().getBoolean("huaci", false));
        assertEquals("small.fanyi.FloatService", shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cbHuaciOnly).getVisibility());
        assertTrue(dialog().isShowing());
        // Parallel arrays: the box at index i saves the key at the same index.
        int[] boxes = {R.id.cbHuaciOnly, R.id.cbHuaciStatusbar, R.id.cbCleanEt, R.id.cbInputMethod, R.id.cbFloatBall};
        String[] keys = {"huaciOnly", "huaciStatusbar", "cleanEt", "inputMethod", "floatBall"};
        for (int i = 0; i < boxes.length; i++) {
            click(boxes[i]);
            assertTrue(keys[i], settings().getBoolean(keys[i], false));
        }

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status-bar box posts one notification when turned on and cancels it when turned off.
        click(R.id.cbIsStatusbar);
        assertTrue(settings().getBoolean("isStatusbar", false));
        assertEquals(1, shadowOf(nm).size());
        click(R.id.cbIsStatusbar);
        assertFalse(settings().getBoolean("isStatusbar", true));
        assertEquals(0, shadowOf(nm).size());

        click(R.id.cbHuaci);
        assertFalse(settings().getBoolean("huaci", true));
        assertEquals(View.GONE, main.findViewById(R.id.cbHuaciOnly).getVisibility());
        // With huaci off, unchecking the float ball must stop the floating service rather than
        // start one.
        shadowOf(main).clearStartedServices();
        click(R.id.cbFloatBall);
        assertFalse(settings().getBoolean("floatBall", true));
        assertNull(shadowOf(main).getNextStartedService());
        assertEquals("small.fanyi.FloatService", shadowOf(main).getNextStoppedService().getComponent().getClassName());

        click(R.id.btSettings);
        assertEquals(View.GONE, main.findViewById(R.id.settingsLinearLayout).getVisibility());
        assertEquals("设置", text(R.id.btSettings));
    }

    @Test
    public void tipsShowInADialog() {
        click(R.id.btTips);
        // The tips dialog uses a custom layout, so its text is read from tvDialogMsg.
        assertTrue(((TextView) dialog().findViewById(R.id.tvDialogMsg)).getText().toString().startsWith("【请在设置内"));
    }

    @Test
    public void aboutOffersChatAndDonate() {
        click(R.id.btAbout);
        AlertDialog about = dialog();
        assertEquals("确定", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("聊天", about.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The neutral button and the donate view both open the same page as the main donate
        // button.
        press(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://static.cardapp.example/other/small_fanyi.html", startedActivity().getDataString());
        assertTrue(((TextView) about.findViewById(R.id.tvAbout)).getText().length() > 0);
        about.findViewById(R.id.btDonate).performClick();
        assertEquals("http://static.cardapp.example/other/small_fanyi.html", startedActivity().getDataString());
        // The chat view leads to the login dialog, recognised by its user-name field.
        about.findViewById(R.id.btChat).performClick();
        assertTrue(dialog().findViewById(R.id.etUserName) != null);
    }

    @Test
    public void chatsUnderAUserName() throws Exception {
        click(R.id.btAbout);
        // The negative button is chat, and it opens the login dialog first.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.etUserName)).setText("tom");
        // Logging in saves the user name in the "last" file and then opens the chat dialog.
        press(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals("tom", last().getString("userName", ""));

        AlertDialog chat = dialog();
        ((EditText) chat.findViewById(R.id.etChatMsg)).setText("hi all");
        chat.findViewById(R.id.btChatSend).performClick();
        // The send button is disabled while the message is in flight and enabled again after the
        // success toast.
        assertFalse(chat.findViewById(R.id.btChatSend).isClickable());
        waitForToast("发送成功");
        assertTrue(chat.findViewById(R.id.btChatSend).isClickable());

        // Reopening chat loads the history, whose lines start with the user name and the message.
        click(R.id.btAbout);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        TextView tvChat = (TextView) dialog().findViewById(R.id.tvChat);
        waitFor(() -> tvChat.getText().toString().startsWith("tom：hi all"));
    }

    @Test
    public void donateOpensThePage() {
        click(R.id.btMainDonate);
        Intent intent = startedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://static.cardapp.example/other/small_fanyi.html", intent.getDataString());
    }

    @Test
    public void themeIsSavedAndAppliedAtTheNextStart() {
        click(R.id.btTheme);
        AlertDialog theme = dialog();
        ((EditText) theme.findViewById(R.id.etFont)).setText("#F00");
        theme.findViewById(R.id.btUse).performClick();
        assertEquals("颜色代码无效", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        ((EditText) theme.findViewById(R.id.etFont)).setText("#FF0000");
        // The transparency box saves its setting at once, before Use is pressed.
        theme.findViewById(R.id.cbTransparent).performClick();
        assertTrue(settings().getBoolean("transparent", false));
        theme.findViewById(R.id.btUse).performClick();
        assertEquals("#FF0000", last().getString("fontColor", ""));
        assertEquals("重启Card翻译主题生效", ShadowToast.getTextOfLatestToast());
        // Applying a theme finishes the activity. The colours and the translucent window show only
        // in a new instance.
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(Color.RED, tv(R.id.etMsg).getCurrentTextColor());
        assertEquals(Color.RED, tv(R.id.btFanyi).getCurrentTextColor());
        TypedArray attrs = main.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        assertTrue(attrs.getBoolean(0, false));
    }

    @Test
    public void updateDialogShowsTheStateAndDownloads() throws Exception {
        // Only the folder is created, so the dialog reports the dictionary as not downloaded.
        DICTIONARY.getParentFile().mkdirs();
        click(R.id.btUpdate);
        AlertDialog update = dialog();
        assertTrue(shadowOf(update).getMessage().toString().endsWith("离线词库状态：未下载"));
        assertFalse(DICTIONARY.exists());
        assertEquals("立即下载", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The download lands in the app's own files folder, which downloaded() checks by size and
        // version.
        press(update, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("请稍等，正在下载离线词库……"));
        waitForToast("卡片翻译：离线词库已下载");
        assertTrue(downloaded("dictionary.db"));

        // dictionary(1) creates the file at the fixed path, which changes the reported state and
        // the button label.
        dictionary(1);
        click(R.id.btUpdate);
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("离线词库状态：已下载"));
        assertEquals("重新下载", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void startUpRestoresPingsNotifiesAndSavesOnDestroy() throws Exception {
        // With lastRequest removed, start-up sends its requests and then stores a positive
        // timestamp. With isStatusbar on, the last input appears as notification 1.
        settings().edit().remove("lastRequest").putBoolean("isStatusbar", true).commit();
        last().edit().putString("etBeforeMsg", "hello").putString("lastInput", "water").putString("lastResult", "水").commit();
        // Through a proxy, each request line carries the absolute address. The three expected
        // lines are one per service, with an empty query.
        List<String> expected = List.of("GET http://dict-co.iciba.com/api/dictionary.php? HTTP/1.1",
                "GET http://translate.google.cn/translate_a/single? HTTP/1.1", "GET http://fanyi.youdao.com/openapi.do? HTTP/1.1");
        List<String> pings = new ArrayList<>();
        String stub = System.getProperty("http.proxyPort");
        // A loopback socket on a free port serves as the HTTP proxy. The 5000 ms accept timeout
        // makes the test fail instead of hanging.
        try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(5000);
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            controller = Robolectric.buildActivity(Main.class).setup();
            // Accepts one connection per request and reads only its first line, looping until all
            // three have been seen in any order.
            while (!pings.containsAll(expected)) {
                try (Socket socket = proxy.accept()) {
                    pings.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                }
            }
        } finally {
            // Puts the earlier proxy port back, so later tests do not send their requests to the
            // closed socket.
            System.setProperty("http.proxyPort", stub);
        }
        assertTrue(settings().getLong("lastRequest", 0) > 0);

        main = controller.get();
        assertEquals("hello", text(R.id.etMsg));
        assertEquals(View.VISIBLE, tv(R.id.btCleanEt).getVisibility());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("water", shadowOf(nm).getNotification(1).extras.getString("android.title"));

        type("bye");
        // Destroy saves the current box text under etBeforeMsg, which the next start restores, as
        // the start of this test shows.
        controller.pause().stop().destroy();
        assertEquals("bye", last().getString("etBeforeMsg", ""));
    }
}
