/*
 * Takes the user's text and either looks it up in an offline database or sends two network
 * requests on worker threads, depending on the connectivity state. The workers never touch views.
 * They post numbered messages to a handler on the main looper, which passes each one to a subclass
 * hook (translation body, dictionary body) or to the toast and progress-bar helpers. The offline
 * path instead calls its hook directly, on the calling thread. Settings and the last input live in
 * two private preference files, "settings" and "last". Nothing in this class calls pb(true), and
 * its paths at most hide the bar.
 */
package small.card;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.Character.UnicodeBlock;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public abstract class BaseTranslateActivity extends Activity {
    /**
     * Protected, so subclasses reach the same handler, and any message they send with codes 1 to 4
     * goes through the dispatch in MessageHandler.
     */
    protected Handler handler;

    public BaseTranslateActivity() {
        // Created in the constructor, which runs on the main thread, so the handler is tied to the
        // main looper and every hook below runs on the UI thread.
        this.handler = new MessageHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
    }

    /**
     * The input must not be null, because isEmpty on null throws. An empty string stops with a
     * toast before any network check and leaves the progress bar as it was.
     */
    protected void getJSON(String inputMsg) {
        if (inputMsg.isEmpty()) {
            toast("什么都没输入呢");
            return;
        }
        // With no active network, the lookup uses the offline database. With a network that exists
        // but is not available, it only toasts and hides the bar.
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (netInfo == null) {
            // Null means the database file is missing and the toast has already been shown. Any
            // other result has two elements.
            String[] translations = new TranslationHelper().queryFromDb(inputMsg, this);
            if (translations == null) {
                pb(false);
                return;
            } else {
                // The pair is handed over synchronously on this thread, unlike the network
                // results, which come back later through the handler.
                offlineData(translations);
                return;
            }
        }
        if (netInfo.isAvailable()) {
            // Both requests run in parallel on their own threads. Their results can arrive in
            // either order, as codes 2 and 1.
            new Thread(new IcibaFetchTask(inputMsg)).start();
            // Only this task posts code 4, so the progress bar is hidden when the translation
            // request ends, even if the dictionary result comes later or never.
            new Thread(new TranslateFetchTask(inputMsg)).start();
            return;
        }
        toast("网络不可用");
        pb(false);
    }

    /**
     * Asks the package manager about the context's own package with flags 0, since only the basic
     * versionName field is read.
     */
    protected String getVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Null or empty versionName gives "". If getPackageInfo throws, result is still "".
            if (result == null || result.length() <= 0) {
                return "";
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The activity is the context. Worker threads reach this through code 3 rather than calling it
     * directly.
     */
    protected void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected String getString(String key) {
        // Reads the private "last" file and returns "" when the key is absent.
        return getSharedPreferences("last", MODE_PRIVATE).getString(key, "");
    }

    /**
     * Unset keys read as false, so every switch stored in "settings" starts off.
     */
    protected boolean getBoolean(String key) {

        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean(key, false);
    }

    protected int getInt(String key) {

        // Returns 0 when unset, which selects the first translation service.
        return getSharedPreferences("settings", MODE_PRIVATE).getInt("api", 0);
    }

    /**
     * commit writes synchronously before returning, so a getInt right after already sees the new
     * value.
     */
    protected void putInt(String key, int value) {
        getSharedPreferences("settings", MODE_PRIVATE)
                .edit()
                .putInt("api", value)
                .commit();
    }

    /**
     * Touches a view, so it must run on the main thread. Worker threads post code 4 instead of
     * calling it.
     */
    protected void pb(boolean bool) {
        // The bar is looked up by id on every call, so the subclass layout must contain pbLoading
        // or setVisibility throws on a null view.
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
        // GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
        if (bool)
            pb.setVisibility(View.VISIBLE);
        else
            pb.setVisibility(View.GONE);
    }

    /**
     * False for an empty string. One matching character is enough, and the CJK punctuation and
     * full-width blocks count, but not general punctuation, so "it’s" with a curly quote is English.
     */
    protected boolean isChinese(String text) {
        boolean result = false;
        char[] cc = text.toCharArray();
        // Example: for "hi 你好" the loop finds a match at index 3, sets result and stops there.
        for (int i = 0; i < cc.length; i++) {
            if (isChinese(cc[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isChinese(char ch) {
        // A char is one UTF-16 unit, so supplementary ideographs arrive as surrogate halves and
        // never match.
        UnicodeBlock ub = UnicodeBlock.of(ch);
        // Example: '中' is in CJK_UNIFIED_IDEOGRAPHS, '。' in CJK_SYMBOLS_AND_PUNCTUATION and the
        // full-width '，' in HALFWIDTH_AND_FULLWIDTH_FORMS, so all three count. 'a' is BASIC_LATIN
        // and does not.
        return ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * Receives {input, result} from the offline lookup, on the main thread.
     */
    protected abstract void offlineData(String[] strings);

    /**
     * Receives the raw response body of the translation request, on the main thread.
     */
    protected abstract void parseJSON(String string);

    /**
     * Receives the raw response body of the dictionary request, on the main thread.
     */
    protected abstract void voice(String string);

    /**
     * Runs on a worker thread and fetches the dictionary entry for the input. Its only output is
     * one code-2 message carrying the whole body, which reaches voice on the main thread.
     */
    class IcibaFetchTask implements Runnable {
        private final String inputMsg;

        IcibaFetchTask(String inputMsg) {
            this.inputMsg = inputMsg;
        }

        @Override
        public void run() {
                BufferedReader reader = null;
                // readLine strips line terminators, so a body spread over several lines arrives as
                // one joined string.
                StringBuffer jsonStringBuffer = new StringBuffer();
                // Each task builds its own Message and sends it at most once.
                Message msg = new Message();
                try {
                    StringBuilder urlStringBuilder = new StringBuilder();
                    urlStringBuilder.append("http://dict-co.iciba.com/api/dictionary.php?w=");
                    // Lowercased before encoding. The translation request sends the text
                    // unchanged.
                    String keyWord = this.inputMsg.toLowerCase();
                    // URLEncoder uses form encoding, so "Good Day" is lowercased and then sent as
                    // good+day.
                    urlStringBuilder.append(URLEncoder.encode(keyWord, "UTF-8"));
                    urlStringBuilder.append("&type=json&key=YOUR_ICIBA_KEY");
                    URLConnection urlConnection = new URL(urlStringBuilder.toString()).openConnection();
                    // Bounds only the connect phase, to 4000 ms.
                    urlConnection.setConnectTimeout(4000);
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    while (true) {
                        String temp = reader.readLine();
                        if (temp == null) {
                            // A message is posted only after the stream ends. On any exception
                            // nothing is posted, and this task leaves the progress bar alone.
                            msg.what = 2;
                            msg.obj = jsonStringBuffer.toString();
                            handler.sendMessage(msg);
                            break;
                        }
                        jsonStringBuffer.append(temp);
                    }
            } catch (Exception e) {
            } finally {
                // Closing the reader also closes the connection's input stream. A failure to close
                // is dropped, since by then the result has already been posted or abandoned.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread. It posts code 1 with the body on success or code 3 with a message
     * on an I/O failure, and then always code 4. All of these come from this one thread, so the
     * handler receives them in that order.
     */
    class TranslateFetchTask implements Runnable {
        private final String inputMsg;

        TranslateFetchTask(String inputMsg) {
            this.inputMsg = inputMsg;
        }

        @Override
        public void run() {

            BufferedReader reader = null;
            URL url = null;
            StringBuffer jsonStringBuffer = new StringBuffer();
            Message msg = new Message();
            try {
                // The "api" setting chooses the service: 0 uses rotating credentials, 1 the second
                // service.
                switch (getInt("api")) {
                    case 0:
                        StringBuilder urlStringBuilder1 = new StringBuilder("http://fanyi.youdao.com/openapi.do?type=data&doctype=json&version=1.1");
                        urlStringBuilder1.append(new TranslationHelper().youdao());
                        // This branch has no target-language choice: the request carries only the
                        // credential fragment and the encoded text.
                        urlStringBuilder1.append("&q=" + URLEncoder.encode(this.inputMsg, "UTF-8"));
                        url = new URL(urlStringBuilder1.toString());
                        break;
                    case 1:
                        StringBuilder urlStringBuilder2 = new StringBuilder();
                        String targetLang = "";
                        // The target language is "en" only when the input has at least one
                        // character that counts as Chinese. Otherwise tl stays empty.
                        if (isChinese(this.inputMsg)) {
                            targetLang = "en";
                        }
                        urlStringBuilder2
                                .append("http://translate.google.cn/translate_a/single?client=gtx&dt=t&ie=UTF-8&oe=UTF-8&sl=auto&tl=")
                                .append(targetLang)
                                .append("&q=")
                                .append(URLEncoder.encode(this.inputMsg, "UTF-8"));
                        url = new URL(urlStringBuilder2.toString());
                        break;
                }

                URLConnection urlConnection = url.openConnection();
                // Headers must be set before getInputStream connects, because a connection refuses
                // new request properties once it is open.
                urlConnection.setRequestProperty("User-Agent", "okhttp/3.4.2");
                // 3000 ms for the connect phase, a second shorter than the dictionary request.
                urlConnection.setConnectTimeout(3000);
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                while (true) {
                    String temp = reader.readLine();
                    if (temp == null) {
                        // Code 1 is queued before the code 4 from the finally block, so parseJSON
                        // runs before the bar is hidden.
                        msg.what = 1;
                        msg.obj = jsonStringBuffer.toString();
                        handler.sendMessage(msg);
                        // Saved only after the whole body was read and posted, so the "last" entry
                        // holds the last input that got a response.
                        getSharedPreferences("last", MODE_PRIVATE)
                                .edit()
                                .putString("last", this.inputMsg)
                                .commit();
                        break;
                    }
                    jsonStringBuffer.append(temp);
                }
            } catch (IOException e1) {
                msg.what = 3;
                msg.obj = "连接服务器失败";
                handler.sendMessage(msg);
            } finally {
                // Always hide the progress bar once the request ends
                Message msg2 = new Message();
                msg2.what = 4;
                handler.sendMessage(msg2);
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e2) {
                    }
            }
        }
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Codes: 1 is a translation body, 2 a dictionary body, 3 toast text, 4 hides the
            // progress bar. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    // For codes 1 to 3, msg.obj is cast to String, so a sender using these codes
                    // must put a String there or the cast throws.
                    parseJSON((String) msg.obj);
                    return;
                case 2:
                    voice((String) msg.obj);
                    return;
                case 3:
                    toast((String) msg.obj);
                    return;
                case 4:
                    pb(false);
                    return;
                default:
                    return;
            }
        }
    }
}
