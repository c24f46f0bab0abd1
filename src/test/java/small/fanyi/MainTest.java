package small.fanyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import small.card.AppTest;

/** The jobs of the other main screen, small.fanyi.Main. */
public class MainTest extends AppTest {
    private Main main;

    @Before
    public void open() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private void type(String text) {
        ((EditText) main.findViewById(R.id.etMsg)).setText(text);
    }

    @Test
    public void welcomesOnTheFirstRunOnly() {
        AlertDialog welcome = dialog();
        assertTrue(((TextView) welcome.findViewById(R.id.tvDialogMsg)).getText().toString().startsWith("快速、小巧、效率的翻译软件"));
        assertTrue(settings().getBoolean("is1.0First", false));
        Robolectric.buildActivity(Main.class).setup();
        assertSame(welcome, dialog());
    }

    @Test
    public void translatesAndSwitchesService() throws Exception {
        type("apple");
        click(R.id.btFanyi);
        waitFor(() -> "苹果\n\nn. 苹果".equals(text(R.id.tvResult)));
        assertEquals("apple", text(R.id.tvInput));
        assertEquals("苹果\n\nn. 苹果", last().getString("lastResult", ""));

        main.findViewById(R.id.btFanyi).performLongClick();
        assertEquals("谷歌", text(R.id.btChooseApi));
        assertEquals(1, settings().getInt("api", 0));
        waitFor(() -> "苹果".equals(text(R.id.tvResult)));
    }

    @Test
    public void showsPhoneticsAndPlaysTheSound() throws Exception {
        type("hello");
        click(R.id.btFanyi);
        waitFor(() -> main.findViewById(R.id.tvVoice2).hasOnClickListeners());
        assertEquals("həˈləʊ英音", text(R.id.tvVoice1));
        assertEquals("həˈloʊ美音", text(R.id.tvVoice2));
        playsQuietly(main.findViewById(R.id.tvVoice2));
    }

    @Test
    public void aboutOffersDonateAndChat() {
        click(R.id.btAbout);
        AlertDialog about = dialog();
        assertTrue(((TextView) about.findViewById(R.id.tvAbout)).getText().toString().startsWith("快速 小巧"));
        about.findViewById(R.id.btDonate).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.tvDialogMsg)).getText().toString().startsWith("如果您喜欢Card翻译"));
        about.findViewById(R.id.btChat).performClick();
        assertTrue(dialog().findViewById(R.id.etUserName) != null);
    }

    @Test
    public void chatsUnderAUserName() throws Exception {
        click(R.id.btAbout);
        dialog().findViewById(R.id.btChat).performClick();
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.etUserName)).setText("amy");
        press(login, AlertDialog.BUTTON_POSITIVE);
        AlertDialog chat = dialog();
        ((EditText) chat.findViewById(R.id.etChatMsg)).setText("早上好");
        chat.findViewById(R.id.btChatSend).performClick();
        waitForToast("发送成功");

        click(R.id.btAbout);
        dialog().findViewById(R.id.btChat).performClick();
        TextView tvChat = (TextView) dialog().findViewById(R.id.tvChat);
        waitFor(() -> tvChat.getText().toString().startsWith("amy：早上好"));
    }

    @Test
    public void themeRejectsABadColourCodeAndOpensTheColourPage() {
        click(R.id.btTheme);
        ((EditText) dialog().findViewById(R.id.etFont)).setText("#F00");
        dialog().findViewById(R.id.btUse).performClick();
        assertEquals("颜色代码无效", ShadowToast.getTextOfLatestToast());
        assertEquals("", last().getString("fontColor", ""));
        dialog().findViewById(R.id.btColorCode).performClick();
        assertEquals("http://update.example/API/small.fanyi/colors.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateDialogComparesVersionsAndDownloads() throws Exception {
        dictionary(2, "苹果", "apple");
        click(R.id.btUpdate);
        TextView tvUpdateMsg = (TextView) dialog().findViewById(R.id.tvUpdateMsg);
        waitFor(() -> tvUpdateMsg.getText().toString().contains("离线词库最新版本:3"));
        assertTrue(tvUpdateMsg.getText().toString().startsWith("当前离线词库版本:2\n"));
        assertTrue(tvUpdateMsg.getText().toString().endsWith("更新日志:收录10个常用词"));
        assertEquals("http://static.cardapp.example/dictionary.db", last().getString("downloadUrl", ""));

        dialog().findViewById(R.id.btUpdateDict).performClick();
        assertEquals("开始下载离线词库……请勿退出", ShadowToast.getTextOfLatestToast());
        waitForToast("下载离线词库成功");
        assertTrue(downloaded("dictionary.db"));
    }
}
