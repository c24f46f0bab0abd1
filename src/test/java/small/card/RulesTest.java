package small.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules that the translation jobs rest on: TranslationHelper, BaseTranslateActivity and Main's parsing. */
public class RulesTest extends AppTest {
    private Main main;

    @Before
    public void open() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private String result() {
        return ((TextView) main.findViewById(R.id.tvResult)).getText().toString();
    }

    @Test
    public void errorCodesHaveTheirTexts() {
        TranslationHelper helper = new TranslationHelper();
        assertEquals("要翻译的本文过长", helper.error(20));
        assertEquals("无法进行有效的翻译", helper.error(30));
        assertEquals("不支持的语言类型", helper.error(40));
        assertEquals("key无效 请稍候再试", helper.error(50));
        assertEquals("未知异常", helper.error(0));
    }

    @Test
    public void credentialsFollowTheTwelveSecondWindow() {
        String credentials;
        int second;
        do {
            second = Calendar.getInstance().get(Calendar.SECOND);
            credentials = new TranslationHelper().youdao();
        } while (second != Calendar.getInstance().get(Calendar.SECOND));
        int window = second / 12 + 1;
        assertEquals("&keyfrom=YOUR_KEYFROM_" + window + "&key=YOUR_YOUDAO_KEY_" + window, credentials);
    }

    @Test
    public void chineseMeansOneCharacterOfTheChineseBlocks() {
        assertFalse(main.isChinese(""));
        assertFalse(main.isChinese("apple"));
        assertTrue(main.isChinese("apple苹果"));
        assertFalse(main.isChinese("it’s — ok"));
        assertTrue(main.isChinese("ｆｕｌｌ"));
        assertFalse(main.isChinese("\uD840\uDC00"));
    }

    @Test
    public void handlerCodesReachTheirHooks() {
        main.pb(true);
        main.handler.handleMessage(Message.obtain(null, 4));
        assertEquals(View.GONE, main.findViewById(R.id.pbLoading).getVisibility());
        main.handler.handleMessage(Message.obtain(null, 3, "toast text"));
        assertEquals("toast text", ShadowToast.getTextOfLatestToast());
        main.handler.handleMessage(Message.obtain(null, 1, "{\"errorCode\":0,\"query\":\"a\",\"translation\":[\"甲\"]}"));
        assertEquals("甲", result());
        main.handler.handleMessage(Message.obtain(null, 2, "{\"symbols\":[{\"word_symbol\":\" jiǎ \"}]}"));
        assertEquals("jiǎ", ((TextView) main.findViewById(R.id.tvVoice3)).getText().toString());
        main.handler.handleMessage(Message.obtain(null, 9, "ignored"));
        assertEquals("toast text", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youdaoAnswersJoinTranslationsAndDifferentExplains() {
        main.parseJSON("{\"errorCode\":0,\"query\":\"run\",\"translation\":[\"跑\",\"奔跑\"],"
                + "\"basic\":{\"explains\":[\"v. 跑\",\"n. 奔跑\"]}}");
        assertEquals("跑\n奔跑\n\nv. 跑\nn. 奔跑", result());
        main.parseJSON("{\"errorCode\":0,\"query\":\"run\",\"translation\":[\"跑\"],\"basic\":{\"explains\":[\"跑\"]}}");
        assertEquals("跑", result());
        main.parseJSON("{\"errorCode\":40}");
        assertEquals("不支持的语言类型", ShadowToast.getTextOfLatestToast());
        main.parseJSON("not json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("解析异常 "));
    }

    @Test
    public void googleAnswersJoinTheirSegments() {
        settings().edit().putInt("api", 1).commit();
        main.parseJSON("[[[\"你好。\",\"Hello. \",null],[\"世界\",\"World\",null]],null,\"en\"]");
        assertEquals("你好。世界", result());
        assertEquals("Hello. World", ((TextView) main.findViewById(R.id.tvInput)).getText().toString());
    }
}
