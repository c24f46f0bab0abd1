/*
 * Gives translation lookups their shared helpers, with no setup. youdao() picks one of five
 * credential query fragments from the current second, and error() turns numeric error codes into
 * user text. queryFromDb() searches the offline words table and returns an {input, result} pair.
 * queryFromDb stores the given context in a field before anything else, because the private toast
 * helper reads that field. toast can therefore only be used after queryFromDb has been called.
 */
package small.card;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class TranslationHelper {
    private Context context;

    // Picks one of several API credentials depending on the current second
    public String youdao() {

        // Seconds 0–59 fall into five 12-second windows: second 30 picks
        // the third pair, and 48–59 the fifth.
        int second = Calendar.getInstance().get(Calendar.SECOND);
        return second < 12
                ? "&keyfrom=YOUR_KEYFROM_1&key=YOUR_YOUDAO_KEY_1"
                : second < 24
                ? "&keyfrom=YOUR_KEYFROM_2&key=YOUR_YOUDAO_KEY_2"
                : second < 36
                ? "&keyfrom=YOUR_KEYFROM_3&key=YOUR_YOUDAO_KEY_3"
                : second < 48
                ?
                "&keyfrom=YOUR_KEYFROM_4&key=YOUR_YOUDAO_KEY_4" : "&keyfrom=YOUR_KEYFROM_5&key=YOUR_YOUDAO_KEY_5";
    }

    /**
     * Codes other than 20, 30, 40 and 50 get the generic text.
     */
    public String error(int code) {
        // Example: error(20) returns its own text, while error(0), a negative code or error(25)
        // falls to the default.
        String msg;
        switch (code) {
            case 20:
                msg = "要翻译的本文过长";
                break;
            case 30:
                msg = "无法进行有效的翻译";
                break;
            case 40:
                msg = "不支持的语言类型";
                break;
            case 50:
                msg = "key无效 请稍候再试";
                break;
            default:
                msg = "未知异常";
        }
        return msg;
    }

    public String[] queryFromDb(String inputMsg, Context c) {
        // Stored first because both toast calls below read this field.
        this.context = c;
        File file;
        try {
            // The existence check comes first because openOrCreateDatabase would otherwise create
            // an empty database at this path.
            file = new File("data/data/small.card/files/dictionary.db");
            if (!file.exists()) {
                toast("卡片翻译：离线词库未下载，无法翻译");
                return null;
            }
        } catch (Exception e) {
            toast("卡片翻译：离线词库未下载，无法翻译");
            return null;
        }

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);

        // Reads the whole table with no selection, and rows are matched in Java. The first
        // matching row wins.
        Cursor cursor = db.query(
                "words",
                null,
                null,
                null,
                null,
                null,
                null);

        try {
            // An empty table skips the loop and falls through to the not-found pair.
            if (cursor.moveToFirst()) {
                do {
                    // The Chinese column matches when it contains the input anywhere. It is checked
                    // before English within each row.
                    int index = cursor.getString(cursor.getColumnIndex("Chinese")).indexOf(inputMsg);
                    if (index != -1) {
                        return new String[]{inputMsg, cursor.getString(cursor.getColumnIndex("English"))};
                    }
                    // English must equal the input exactly, including case, so "Run" does not match
                    // "run".
                    boolean matches = cursor.getString(cursor.getColumnIndex("English")).equals(inputMsg);
                    if (matches) {
                        return new String[]{inputMsg, cursor.getString(cursor.getColumnIndex("Chinese"))};
                    }
                } while (cursor.moveToNext());
            }

            // A miss still returns two elements, so null from this method only means the file is
            // missing.
            return new String[]{inputMsg, "离线词库中未找到"};
        } finally {
            // Runs on every return, including the early matches inside the loop, so the cursor and
            // database are closed before the caller uses the array.
            cursor.close();
            db.close();
        }
    }

    private void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                .show();
    }
}
