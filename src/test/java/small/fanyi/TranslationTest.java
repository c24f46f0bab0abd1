package small.fanyi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import small.card.AppTest;

/** The screen that other apps open with selected or shared text. */
public class TranslationTest extends AppTest {
    private static String text(Translation screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void translatesSelectedTextAndSwitchesService() throws Exception {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "apple");
        List<ResolveInfo> handlers = app().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(Translation.class.getName(), handlers.get(0).activityInfo.name);
        Translation screen = Robolectric.buildActivity(Translation.class, intent).setup().get();
        waitFor(() -> "苹果".equals(text(screen, R.id.tvResult2)));
        assertEquals("apple", text(screen, R.id.tvInputMsg2));

        ((TextView) screen.findViewById(R.id.tvResult2)).setText("");
        screen.findViewById(R.id.btChooseApi2).performClick();
        assertEquals("谷歌", text(screen, R.id.btChooseApi2));
        assertEquals(1, settings().getInt("api", 0));
        waitFor(() -> "苹果".equals(text(screen, R.id.tvResult2)));
    }

    @Test
    public void translatesSharedText() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "你好 世界");
        assertEquals(Translation.class.getName(), app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        Translation screen = Robolectric.buildActivity(Translation.class, intent).setup().get();
        waitFor(() -> "hello world".equals(text(screen, R.id.tvResult2)));
        assertEquals("你好 世界", text(screen, R.id.tvInputMsg2));
    }
}
