/*
 * Runs the main translate screen: text from the edit box, or from the clipboard when the box is
 * empty, goes to the inherited getJSON, and the overridden hooks parseJSON, voice and offlineData
 * fill the result views. The hooks also save the last input and result, and can post a status-bar
 * notification. The view-id switch in onClick handles the buttons and the settings check boxes,
 * storing each flag and starting or stopping FloatService from the "huaci" and "floatBall" flags.
 * Worker threads fetch chat comments, an update descriptor and a dictionary file, and pass their
 * results back to the main thread through chatHandler, updateMsgHandler and the inherited handler.
 * Each result gets its own pronunciation players, held in enPlayer and amPlayer; audio focus is
 * taken before playback and given up when it completes.
 */
package small.fanyi;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import small.card.BaseTranslateActivity;
import small.card.TranslationHelper;

public class Main extends BaseTranslateActivity implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Attached to etMsg in onCreate, so pressing Enter in the box starts a translation.
	 */
	View.OnKeyListener onKey = new EnterKeyListener();
	/**
	 * tvChat is reassigned every time chat() inflates its dialog, so ChatHandler always writes
	 * into the chat dialog built most recently.
	 */
	private TextView tvResult, tvInput, tvChat;
	private Animation anim;
	private EditText etMsg;
	private Tools tools;
	/**
	 * Assigned only when the update or chat dialog is built; the handlers that touch these views
	 * depend on that dialog having been opened first.
	 */
	private TextView tvUpdateMsg, btChatSend;
	/**
	 * Created while the activity is constructed on the main thread, so its handleMessage runs
	 * there and may touch views.
	 */
	private Handler chatHandler = new ChatHandler();
	/**
	 * Keep the latest players so the next result can release the old one before making a new one.
	 */
	private MediaPlayer enPlayer, amPlayer;
	@Override
	protected void onPause() {
		super.onPause();
		Intent intent = new Intent(Main.this, FloatService.class);
		if (!getBoolean("huaci") && !getBoolean("floatBall")) {
			stopService(intent);
		} else {
			startService(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		showInputMethod();
	}

	/**
	 * The task fires once, 400 ms later, on the Timer's own thread; because onCreate and onStart
	 * both call this, a fresh launch schedules it twice.
	 */
	private void showInputMethod() {
		if (getBoolean("inputMethod")) {
			Timer t = new Timer();
			t.schedule(new InputMethodTask(), 400);
		}
	}

	class InputMethodTask extends TimerTask {

		@Override
		public void run() {
			InputMethodManager inputManager = (InputMethodManager)etMsg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.showSoftInput(etMsg, 0);	
		}
	}

    @Override
    protected void onResume() {
		super.onResume();
		// Selecting everything means the first keystroke replaces the old text instead of
		// appending to it.
		etMsg.selectAll();	
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
		// Saves the box text so that onCreate can put getString("etBeforeMsg") back into the box
		// on the next launch.
		getSharedPreferences("last", MODE_PRIVATE).edit().putString("etBeforeMsg", etMsg.getText().toString()).commit();
    }

	class ApiSwitchLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View p1) {
			toggleApi();
			return true;
		}	
	}

	/**
	 * The progress bar is turned on first, and every path then either calls getJSON or turns it
	 * off again. For example, an empty box with an empty clipboard toasts and stops, while an
	 * empty box with "hello" on the clipboard translates "hello".
	 */
	private void translate() {
		pb(true);
		if (etMsg.getText().toString().equals("")) {
			ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if (!cm.hasPrimaryClip()) {
				toast("剪贴板没有内容");
				pb(false);
			} else {
				String data = cm.getText().toString();
				// With cleanEt on, the clipboard text is not shown in the box, which matches
				// parseJSON clearing the box after each translation in that mode.
				if (!getBoolean("cleanEt")) {
					etMsg.setText(data);
				    etMsg.selectAll();
				}
				getJSON(data);
			}
		} else{
			getJSON(etMsg.getText().toString());
		}
	}

	/**
	 * Turns the menu key into a translate trigger; returning false means no options menu is ever
	 * shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		translate();
        return false;
    }

    public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// setTheme has to come before setContentView so the layout is inflated with the
		// transparent theme; the flag is written by TransparentClickListener, so a change takes
		// effect on the next launch.
		if (getBoolean("transparent")) {
			setTheme(R.style.AppTheme2);
		}
		setContentView(R.layout.main);
		tools = new Tools(this);
		etMsg = (EditText)findViewById(R.id.etMsg);
		tvInput = (TextView)findViewById(R.id.tvInput);
		tvResult = (TextView)findViewById(R.id.tvResult);
		anim = AnimationUtils.loadAnimation(this, R.anim.end_in);
	    // A non-empty fontColor goes through Color.parseColor, which throws
	    // IllegalArgumentException for text it cannot read; ThemeApplyListener only stores strings
	    // that parse, or the empty string.
	    if (!getString("fontColor").equals("")) {
			etMsg.setBackgroundColor(Color.TRANSPARENT);
			int color = Color.parseColor(getString("fontColor"));
			int[] buttonIds = new int[]{R.id.btChooseApi, R.id.btSettings, R.id.btCleanEt, R.id.btFanyi, R.id.btUpdate, R.id.btAbout, R.id.btTheme};
			for (int i = 0; i < buttonIds.length; i++) findTextView(buttonIds[i]).setTextColor(color);
			int[] checkBoxIds = new int[]{R.id.cbHuaci, R.id.cbCleanEt, R.id.cbFloatBall, R.id.cbHuaciOnly, R.id.cbHuaciStatusbar, R.id.cbInputMethod, R.id.cbIsStatusbar};
			for (int i = 0; i < checkBoxIds.length; i++) findCheckBox(checkBoxIds[i]).setTextColor(color);
			int[] textViewIds = new int[]{R.id.tvResult, R.id.tvVoice1, R.id.tvVoice2, R.id.tvVoice3, R.id.tvInput};
			for (int i = 0; i < textViewIds.length; i++) findResultTextView(textViewIds[i]).setTextColor(color);
			etMsg.setTextColor(color);
		}
		etMsg.setText(getString("etBeforeMsg"));
		// Shows the last saved translation as a notification that cannot be swiped away, matching
		// the flag used when cbIsStatusbar is checked.
		if (getBoolean("isStatusbar")) tools.postNotification(getString("lastInput"), getString("lastResult"), getString("lastInput"), Notification.FLAG_NO_CLEAR);
		((TextView)findViewById(R.id.btFanyi)).setOnLongClickListener(new ApiSwitchLongClickListener());
		TextView tvApi = (TextView)findViewById(R.id.btChooseApi);
		// An api value other than 0 or 1 leaves the label text from the layout unchanged.
		switch (getInt("api")) {
			case 0:
				tvApi.setText("有道");
				break;
			case 1:
				tvApi.setText("谷歌");
				break;
		}
		if (getBoolean("huaci") || getBoolean("floatBall")) {
			Intent intent = new Intent(Main.this, FloatService.class);
			startService(intent);
		}
		// The first-run introduction is shown once; storing the flag right afterwards stops it
		// from appearing again.
		if (!getBoolean("is1.0First")) {
			alert("快速、小巧、效率的翻译软件，只为翻译更快一步。\n\n内置有道、谷歌两个翻译源，支持多种外语到中文、中文到英文的翻译，更多使用技巧请前往设置 tips");
			putBoolean("is1.0First", true);
		}
		etMsg.setOnKeyListener(onKey);
		// The button label and the clear button are set here by hand, because the watcher is added
		// only after the restored setText and so never sees that text.
		if (etMsg.getText().toString().equals("")) {
			((TextView)findViewById(R.id.btFanyi)).setText("粘贴翻译");
		} else {
			((TextView)findViewById(R.id.btCleanEt)).setVisibility(View.VISIBLE);
		}
		etMsg.addTextChangedListener(new EtTextWatcher());
		showInputMethod();
    }

	private TextView findTextView(int id) {
		return (TextView)findViewById(id);
	}
	private CheckBox findCheckBox(int id) {
		return (CheckBox)findViewById(id);
	}
	private TextView findResultTextView(int id) {
		return (TextView)findViewById(id);
	}

	class EtTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

		}

		@Override
		public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

		}

		/**
		 * An empty box switches the main button to its paste-and-translate label and hides the
		 * clear button; any text restores the plain translate label and shows the clear button.
		 */
		@Override
		public void afterTextChanged(Editable p1) {
			String text = p1.toString();
			TextView btFanyi = (TextView)findViewById(R.id.btFanyi);
			TextView btCleanEt = (TextView)findViewById(R.id.btCleanEt);
			if (text.equals("")) {
				btFanyi.setText("粘贴翻译");
				btCleanEt.setVisibility(View.GONE);
			} else {
				btFanyi.setText("翻译");
				btCleanEt.setVisibility(View.VISIBLE);
			}
		}	
	}

    class EnterKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN is acted on, so a single Enter press, which sends both a down and
			// an up event, translates once; other keys return false and reach the EditText as
			// usual.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				translate();
				return true;
			}
			return false;
		}
    }

	/**
	 * Flips api between 0 and 1, updates the label and translates again at once. An empty box
	 * retranslates getString("last"); otherwise the box text is used. Any other api value is left
	 * as it is, but the translation still runs.
	 */
	private void toggleApi() {
		TextView btApi = (TextView)findViewById(R.id.btChooseApi);
		switch (getInt("api")) {
			case 0:
				putInt("api", 1);
				btApi.setText("谷歌");
				break;
			case 1:
				putInt("api", 0);
				btApi.setText("有道");
				break;
		}
		if (etMsg.getText().toString().equals("")) {
			pb(true);
			getJSON(getString("last"));
		} else{
			pb(true);
			getJSON(etMsg.getText().toString());
		}
	}
	 /**
	  * A null argument loads the comment list; a non-null argument publishes that text together
	  * with the stored userName.
	  */
	 private void getData(String chatMsg) {//注意传参
		new Thread(new ChatRequest(chatMsg)).start();
	}
	class ChatRequest implements Runnable {

		private String chatMsg;

		ChatRequest(String msg) {
			chatMsg = msg;
		}
		@Override
		public void run() {
			try {
				URL url = null;
				Message msg = new Message();
				// msg.what tells ChatHandler how to read obj: 0 means a JSON array of comments,
				// and 1 means a text reply to show as a toast.
				if (chatMsg == null) {
					url = new URL("http://chat.example/comments.html");
					msg.what = 0;
				} else {
					url = new URL("http://chat.example/publish.php?msg=" + URLEncoder.encode(chatMsg, "UTF-8") + "&userName=" + URLEncoder.encode(getString("userName"), "UTF-8"));
					msg.what = 1;
				}
				URLConnection con = url.openConnection();
				con.setConnectTimeout(8000);
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				StringBuffer sb = new StringBuffer();
				// The lines are joined without separators, so the reply reaches the handler as a
				// single string.
				while (true) {
					String s = br.readLine();
					if (s == null) break;
					sb.append(s);
				}
				br.close();
				msg.obj = sb.toString();
				chatHandler.sendMessage(msg);
			} catch (Exception e) {
				// A failed comment load sends nothing; a failed publish still sends a what-1
				// message, so the send button is re-enabled.
				if (chatMsg != null) chatHandler.sendMessage(chatHandler.obtainMessage(1, "连接服务器失败"));
			}
		}
	}

	class ChatHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						JSONArray comments=new JSONArray((String)msg.obj);
						StringBuffer sb = new StringBuffer();
						// Walks the array from its last index down to index 1, putting a blank
						// line after each entry; an array of length 4 yields the entries at
						// indices 3, 2 and 1, in that order.
						for (int i = comments.length() - 1; i > 0; i--) {
							sb.append(comments.getString(i) + "\n\n");
						}
						tvChat.setMovementMethod(new ScrollingMovementMethod());  
						tvChat.setText(sb.toString());
					} catch (Exception e) {
						toast("异常 " + e);
					}
					break;
				case 1:
					toast((String)msg.obj);
					// Re-enables the send button that ChatSendListener disables, once the server
					// reply or the failure text has arrived.
					btChatSend.setClickable(true);
					break;
			}
		}	
	}

	/**
	 * tvChat and btChatSend are assigned before getData(null) starts the worker, so the reply that
	 * ChatHandler handles later has its views in place.
	 */
	private void chat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.chat, null);
		btChatSend = (TextView)layout.findViewById(R.id.btChatSend);
		tvChat = (TextView)layout.findViewById(R.id.tvChat);
		String color=getString("fontColor");
		EditText et=(EditText)layout.findViewById(R.id.etChatMsg);
		if (!color.equals("")) {
			int c=Color.parseColor(color);
			btChatSend.setTextColor(c);
			tvChat.setTextColor(c);
			et.setTextColor(c);
		}
		getData(null);
		btChatSend.setOnClickListener(new ChatSendListener(et));
		builder.setNegativeButton("关闭", new ChatCloseListener());
		builder.setView(layout).show();
	}
	class ChatSendListener implements View.OnClickListener {

		private EditText et;

		ChatSendListener(EditText et) {
			this.et = et;
		}
		@Override
		public void onClick(View p1) {
			// The button stays unclickable until ChatHandler receives the what-1 reply for this
			// send.
			getData(et.getText().toString());
			btChatSend.setClickable(false);
			toast("发送中……请勿重复点击");
		}
	}

	class ChatCloseListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Routes clicks by view id; the check-box cases read the box state after the click and store
	 * it as a flag.
	 */
	public void onClick(View p1) {
		switch (p1.getId()) {
			case R.id.btFanyi:
				translate();
				break;
			case R.id.btSettings:
				LinearLayout llSettings = (LinearLayout)findViewById(R.id.settingsLinearLayout);
				LinearLayout llTv = (LinearLayout)findViewById(R.id.llTv);
				LinearLayout llBtAndEt = (LinearLayout)findViewById(R.id.llBtAndEt);
				LinearLayout llToolsEnd = (LinearLayout)findViewById(R.id.llToolsEnd);
				TextView btSettings = (TextView)findViewById(R.id.btSettings);
				// Opening the panel first syncs every check box with its stored flag, then hides
				// the result and input areas; closing it brings them back with the right_in
				// animation.
				if (llSettings.getVisibility() == View.GONE) {
					llSettings.startAnimation(anim);
					llSettings.setVisibility(View.VISIBLE);
					CheckBox cbHuaciStatusbar = (CheckBox)findViewById(R.id.cbHuaciStatusbar);
					CheckBox cbHuaciOnly = (CheckBox)findViewById(R.id.cbHuaciOnly);
					llTv.setVisibility(View.GONE);
					findCheckBox(R.id.cbIsStatusbar).setChecked(getBoolean("isStatusbar"));
					findCheckBox(R.id.cbCleanEt).setChecked(getBoolean("cleanEt"));
					findCheckBox(R.id.cbHuaci).setChecked(getBoolean("huaci"));
					cbHuaciOnly.setChecked(getBoolean("huaciOnly"));
					findCheckBox(R.id.cbFloatBall).setChecked(getBoolean("floatBall"));
					cbHuaciStatusbar.setChecked(getBoolean("huaciStatusbar"));
					findCheckBox(R.id.cbInputMethod).setChecked(getBoolean("inputMethod"));
					// The two sub-options are offered only while the huaci flag is on; the cbHuaci
					// case below shows and hides them as well.
					if (!getBoolean("huaci")) {
						cbHuaciStatusbar.setVisibility(View.GONE);
						cbHuaciOnly.setVisibility(View.GONE);
					}
					llBtAndEt.setVisibility(View.GONE);
					llToolsEnd.setVisibility(View.INVISIBLE);
					btSettings.setText("收起");
				} else {
					llSettings.setVisibility(View.GONE);
					llTv.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
					llBtAndEt.setVisibility(View.VISIBLE);
					llBtAndEt.startAnimation(animation);
					llToolsEnd.setVisibility(View.VISIBLE);
					llToolsEnd.startAnimation(animation);
					btSettings.setText("设置");
				}
				break;
			case R.id.btCleanEt:
				etMsg.setText("");
				break;
			case R.id.cbHuaci:
				CheckBox cbHuaciStatusbar = (CheckBox)findViewById(R.id.cbHuaciStatusbar);
				CheckBox cbHuaciOnly = (CheckBox)findViewById(R.id.cbHuaciOnly);
				Intent intent = new Intent(Main.this, FloatService.class);
				// The flag is written before the stop and start, so the fresh start of
				// FloatService happens with the new value already stored.
				if (findCheckBox(R.id.cbHuaci).isChecked()) {
					putBoolean("huaci", true);
					stopService(intent);
					startService(intent);
					cbHuaciStatusbar.setVisibility(View.VISIBLE);
					cbHuaciOnly.setVisibility(View.VISIBLE);
				} else {
					putBoolean("huaci", false);
					// Turning huaci off still needs the service when the float ball is on, so in
					// that case it is restarted instead of stopped.
					if (getBoolean("floatBall")) {
						stopService(intent);
						startService(intent);
					} else {
						stopService(intent);
					}
					cbHuaciStatusbar.setVisibility(View.GONE);
					cbHuaciOnly.setVisibility(View.GONE);
				}
				// This tip appears once, on the first click of this box in either direction.
				if (!getBoolean("isHuaciFirst")) {
					alert("开启划词翻译翻译后只需选择文字并复制即可出现翻译结果(请注意给予Card翻译“悬浮权限”)");
					putBoolean("isHuaciFirst", true);
				}
				break;
			case R.id.cbHuaciOnly:
				if (findCheckBox(R.id.cbHuaciOnly).isChecked()) {
					putBoolean("huaciOnly", true);
				} else {
					putBoolean("huaciOnly", false);
				}
				break;
			case R.id.cbHuaciStatusbar:
				if (findCheckBox(R.id.cbHuaciStatusbar).isChecked()) {
					putBoolean("huaciStatusbar", true);
				} else {
					putBoolean("huaciStatusbar", false);
				}
				break;
			case R.id.cbFloatBall:
				Intent floatBall = new Intent(Main.this, FloatService.class);
				if (findCheckBox(R.id.cbFloatBall).isChecked()) {
					putBoolean("floatBall", true);
					stopService(floatBall);
					startService(floatBall);
				} else {
					putBoolean("floatBall", false);
					if (getBoolean("huaci")) {
						stopService(floatBall);
						startService(floatBall);
					} else {
						stopService(floatBall);
					}
				}
				break;
			case R.id.cbIsStatusbar:
				if (findCheckBox(R.id.cbIsStatusbar).isChecked()) {
					putBoolean("isStatusbar", true);
					// Uses FLAG_NO_CLEAR, as onCreate does, while unchecking cancels notification
					// id 1.
					tools.postNotification(getString("lastInput"), getString("lastResult"), getString("lastInput"), Notification.FLAG_NO_CLEAR);
				} else {
					putBoolean("isStatusbar", false);
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(1);
				}
				break;
			case R.id.cbInputMethod:
				if (findCheckBox(R.id.cbInputMethod).isChecked()) {
					putBoolean("inputMethod", true);
				} else {
					putBoolean("inputMethod", false);
				}
				break;
			case R.id.cbCleanEt:
				if (findCheckBox(R.id.cbCleanEt).isChecked()) {
					putBoolean("cleanEt", true);
				} else {
					putBoolean("cleanEt", false);
				}
				break;
			case R.id.btUpdate:
				// The worker starts before tvUpdateMsg is assigned. Its reply is handled on the
				// main looper, which is busy running this method, so the view is set before
				// UpdateMsgHandler can use it.
				checkUpdate();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);				

				LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.update, null);
				tvUpdateMsg = (TextView)layout.findViewById(R.id.tvUpdateMsg);
				builder.setNegativeButton("关闭", new UpdateCloseListener());
				builder.setView(layout).show();
				break;
			case R.id.btTheme:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				LinearLayout layout2 = (LinearLayout)getLayoutInflater().inflate(R.layout.theme, null);
				TextView btColorCode = (TextView)layout2.findViewById(R.id.btColorCode);
				TextView btUse = (TextView)layout2.findViewById(R.id.btUse);
				EditText etFont = (EditText)layout2.findViewById(R.id.etFont);
				CheckBox cbTransparent = (CheckBox)layout2.findViewById(R.id.cbTransparent);
				cbTransparent.setChecked(getBoolean("transparent"));
				// The flag is only read in onCreate, so the checkbox changes the theme on the next
				// launch.
				cbTransparent.setOnClickListener(new TransparentClickListener(cbTransparent));
				if (!getString("fontColor").equals("")) {
					int color = Color.parseColor(getString("fontColor"));
					((TextView)layout2.findViewById(R.id.tv1)).setTextColor(color);
					btColorCode.setTextColor(color);
					btUse.setTextColor(color);
					etFont.setTextColor(color);					
					cbTransparent.setTextColor(color);
				}
				etFont.setText(getString("fontColor"));
				// Validation, storing and finishing the activity all happen in ThemeApplyListener.
				btUse.setOnClickListener(new ThemeApplyListener(etFont));
				builder2.setNegativeButton("取消", new ThemeCancelListener());
				builder2.setView(layout2).show();
				break;
			case R.id.btAbout:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(Main.this);				
				LinearLayout layout1 = (LinearLayout)getLayoutInflater().inflate(R.layout.about, null);
				TextView tvAbout = (TextView)layout1.findViewById(R.id.tvAbout);
				TextView btDonate = (TextView)layout1.findViewById(R.id.btDonate);
				TextView btChat = (TextView)layout1.findViewById(R.id.btChat);
				if (!getString("fontColor").equals("")) {
					int color = Color.parseColor(getString("fontColor"));
					tvAbout.setTextColor(color);
					btDonate.setTextColor(color);
					btChat.setTextColor(color);
				}
				btChat.setOnClickListener(new ChatEntryListener());
				if (!getString("fontColor").equals("")) {
					int color = Color.parseColor(getString("fontColor"));
					tvAbout.setTextColor(color);
					btDonate.setTextColor(color);
					btChat.setTextColor(color);
				}
				tvAbout.setText("快速 小巧 效率设计的翻译软件。\n\n感谢所有使Card翻译进步的用户\n\n联系QQ 12345678");
				builder1.setPositiveButton("确认", new AboutOkListener());
				builder1.setView(layout1).show();
				break;
			case R.id.btUpdateDict:
				// The download URL is the one UpdateMsgHandler stored, so a successful update
				// check has to come before this.
				downloadDb();
				toast("开始下载离线词库……请勿退出");
				break;
			case R.id.btDonate:
				alert("如果您喜欢Card翻译，请在市场给它好评，您也可以通过捐赠的方式来支持 鼓励开发者，提前致谢！\n\nQQ帐号 12345678\n微信号 example_wechat\n双击可复制");
				break;
			case R.id.btTips:
				alert("1、点击音标可播放读音\n2、双击文字内容可选择复制\n3、长按“翻译(粘贴翻译)”可切换翻译api\n4、桌面悬浮、划词翻译无效？请给予Card翻译“悬浮权限”\n5、支持“长按、选择文字、分享、Card翻译”的方式进行翻译\n6、支持“长按、更多、翻译”的方式进行翻译(Android 6.0及以上系统)");
				break;
			case R.id.btColorCode:
				openUrl("http://update.example/API/small.fanyi/colors.html");
				break;
		}

	}

	private void downloadDb() {
		new Thread(new DictDownloadTask()).start();
	}

	/**
	 * Copies the response body in 1024-byte chunks into the app-private dictionary.db, replacing
	 * any existing file. Both the success text and the failure text go to the inherited handler
	 * with what 3.
	 */
	class DictDownloadTask implements Runnable {

		@Override
		public void run() {
			Message downloadDbMsg=new Message();
			downloadDbMsg.what = 3;
			try {
				URL url = new URL(getString("downloadUrl"));
				HttpURLConnection con=(HttpURLConnection)url.openConnection();
				InputStream is=con.getInputStream();
				OutputStream os=openFileOutput("dictionary.db", MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int length = 0; 
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
				is.close();
				downloadDbMsg.obj="下载离线词库成功";
				handler.sendMessage(downloadDbMsg);
			} catch (IOException e) {
				downloadDbMsg.obj="下载异常 " + e;
				handler.sendMessage(downloadDbMsg);
			}
		}
	}

	class ThemeCancelListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	class ThemeApplyListener implements View.OnClickListener {

		private EditText etFont;

		ThemeApplyListener(EditText et) {
			etFont = et;
		}
		@Override
		public void onClick(View p1) {
			// An empty string is accepted and clears the custom colour; any other text must parse.
			// The activity then finishes, so the new colour takes effect on the next start.
			String color = etFont.getText().toString();
			try {
				if (!color.equals("")) Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				toast("颜色代码无效");
				return;
			}
			putString("fontColor", color);
			toast("重启Card翻译主题生效");
			finish();
		}
	}

	class TransparentClickListener implements View.OnClickListener {

		private CheckBox cb;

		TransparentClickListener(CheckBox cb) {
			this.cb = cb;
		}

		@Override
		public void onClick(View p1) {
			if (cb.isChecked()) {
				putBoolean("transparent", true);
			} else {
				putBoolean("transparent", false);
			}
		}
	}

	class ChatEntryListener implements View.OnClickListener {

		@Override
		public void onClick(View p1) {
			// Chat needs a user name: the first time, a login dialog asks for one and stores it,
			// and after that the button goes straight to chat().
			if (getString("userName").equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.login, null);
				EditText et=(EditText)layout.findViewById(R.id.etUserName);
				TextView tvLoginMsg=(TextView)layout.findViewById(R.id.tvLoginMsg);
				String color=getString("fontColor");
				if (!color.equals("")) {
					int c=Color.parseColor(color);
					et.setTextColor(c);
					tvLoginMsg.setTextColor(c);
				}
				builder.setPositiveButton("确认", new LoginConfirmListener(et));
				builder.setNegativeButton("取消", new LoginCancelListener());
				builder.setView(layout).show();
			} else {
				chat();
			}
		}

		class LoginConfirmListener implements DialogInterface.OnClickListener {

			private EditText et;

			LoginConfirmListener(EditText et) {
				this.et = et;
			}
			@Override
			public void onClick(DialogInterface p1, int p2) {
				// Whatever is typed is stored, even an empty name, in which case the login dialog
				// appears again next time.
				putString("userName", et.getText().toString());
				chat();
			}
		}

		class LoginCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface p1, int p2) {
				p1.dismiss();
			}
		}
	}

	class UpdateCloseListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	class AboutOkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog,int which) {

		}
	}

	private void checkUpdate() {
		new Thread(new UpdateCheckTask()).start();
	}

	/**
	 * Without an active network a failure text goes to handler with what 3. With an available
	 * network, the first response line is sent to updateMsgHandler with what 1 as the JSON
	 * payload. A network that is present but not available sends nothing.
	 */
	class UpdateCheckTask implements Runnable {

		@Override
		public void run() {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			Message msg=new Message();
			if (ni == null) {
				msg.what = 3;
				msg.obj ="连接服务器失败";
				handler.sendMessage(msg);
			} else if (ni.isAvailable()) {
				try {
					URL url = new URL("http://update.example/API/small.fanyi/update.html");
					URLConnection con = url.openConnection();
					con.setConnectTimeout(5000);
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
					StringBuffer sb = new StringBuffer();
					String line = br.readLine();
					if (line != null) {
						sb.append(line);
					}
					br.close();
					msg.obj = sb.toString();
					msg.what = 1;
					updateMsgHandler.sendMessage(msg);
				} catch (Exception e) {
					msg.obj = "异常 " + e;
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		}
	}

	private void openUrl(String url) {
		Intent intent = new Intent().setAction(Intent.ACTION_VIEW).
			setData(Uri.parse(url));
		startActivity(intent);
	}

	protected Handler updateMsgHandler = new UpdateMsgHandler();
	class UpdateMsgHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					StringBuffer sb = new StringBuffer();
					try {
						// The local dictionary version comes from the SQLite database version. If
						// the open fails, only the toast is shown, and the finally block still
						// lists the server information.
						SQLiteDatabase db=SQLiteDatabase.openDatabase("data/data/small.card/files/dictionary.db", null, SQLiteDatabase.OPEN_READONLY);
						sb.append("当前离线词库版本:" + db.getVersion()).append("\n");
						db.close();
					} catch (Exception e) {
						toast("离线词库未下载");
					} finally {
						try {
							JSONObject update = new JSONObject((String)msg.obj);
							sb.append("离线词库最新版本:" + update.getInt("databaseVersion")).append("\n");
							sb.append("离线词库大小:" + update.getString("fileSize")).append("\n");
							sb.append("更新日志:" + update.getString("updateLog"));
							// Stores the URL that DictDownloadTask reads when the dictionary
							// download button is pressed.
							putString("downloadUrl", update.getString("downloadUrl"));
							tvUpdateMsg.setText(sb.toString());
						} catch (Exception e) {
							toast("异常 " + e);
						}
					}
					break;
			}
		}
	}

	/**
	 * Runs on a worker thread for each result. It releases the previous British-accent player,
	 * builds a new one with the mp3 source, and binds a click listener that prepares and plays the
	 * audio on a fresh thread for each click.
	 */
	class EnVoiceTask implements Runnable {

		private final JSONObject symbols;
		private final TextView tvVoice1;

		EnVoiceTask(JSONObject symbols, TextView tvVoice1) {
			this.symbols = symbols;
			this.tvVoice1 = tvVoice1;
		}

		@Override
		public void run() {
			if (enPlayer != null) enPlayer.release();
			MediaPlayer mpEn=enPlayer=new MediaPlayer();
			mpEn.setOnCompletionListener(new EnPlaybackCompletionListener());
			try {
				// If the source cannot be set, the player stays unconfigured; prepare and start on
				// a click then fail or do nothing, and the failure is swallowed.
				mpEn.setDataSource(symbols.getString("ph_en_mp3"));
			} catch (Exception e) {
			}
			tvVoice1.setOnClickListener(new EnVoiceClickListener(mpEn));
		}

		class EnPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

			@Override
			public void onCompletion(MediaPlayer mp) {
				audioFocus(false);
			}
		}

		class EnVoiceClickListener implements View.OnClickListener {

			private MediaPlayer mpEn;

			EnVoiceClickListener(MediaPlayer mpEn) {
				this.mpEn = mpEn;
			}
			@Override
			public void onClick(View p1) {
				Thread playEn=new Thread(new PlayEnRunnable(mpEn));
				playEn.start();
			}

			class PlayEnRunnable implements Runnable {

				private MediaPlayer mpEn;

				PlayEnRunnable(MediaPlayer mpEn) {
					this.mpEn = mpEn;
				}

				@Override
				public void run() {
					try {
						mpEn.prepare();
					} catch (Exception e1) {
					}
					AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
					// A music-stream volume of 3 or less triggers a warning sent as a what-3 text
					// message, and playback still goes ahead.
					if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 3) {
						Message message = new Message();
						message.what = 3;
						message.obj = "音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					// Focus is requested with transient ducking just before start; the completion
					// listener set on the player gives it back.
					audioFocus(true);
					mpEn.start();				
				}
			}
		}
	}

	/**
	 * The completion listener for the American-accent player; it gives back the focus taken before
	 * playback.
	 */
	class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			audioFocus(false);
		}
	}

	/**
	 * Unlike EnVoiceTask, this task receives a player that voice() already created on the main
	 * thread and stored in amPlayer; the task only sets the source and binds the click listener.
	 */
	class AmVoiceTask implements Runnable {

		private final MediaPlayer mpAm;
		private final JSONObject symbols;
		private final TextView tvVoice2;

		AmVoiceTask(MediaPlayer mpAm, JSONObject symbols, TextView tvVoice2) {
			this.mpAm = mpAm;
			this.symbols = symbols;
			this.tvVoice2 = tvVoice2;
		}

		@Override
		public void run() {
			try {
				mpAm.setDataSource(symbols.getString("ph_am_mp3"));
			} catch (Exception e) {
			}
			tvVoice2.setOnClickListener(new AmVoiceClickListener(mpAm));
		}

		class AmVoiceClickListener implements View.OnClickListener {

			private MediaPlayer mpAm;

			AmVoiceClickListener(MediaPlayer mpAm) {
				this.mpAm = mpAm;
			}
			@Override
			public void onClick(View p1) {
				Thread playAm=new Thread(new PlayAmRunnable(mpAm));
				playAm.start();
			}

			class PlayAmRunnable implements Runnable {

				private MediaPlayer mpAm;

				PlayAmRunnable(MediaPlayer mpAm) {
					this.mpAm = mpAm;
				}

				@Override
				public void run() {
					try {
						mpAm.prepare();
					} catch (Exception e1) {
					}
					AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
					if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 3) {
						Message message = new Message();
						message.what = 3;
						message.obj = "音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					audioFocus(true);
					mpAm.start();			
				}
			}
		}
	}

	/**
	 * Ducking focus lets other audio keep playing at lower volume while a short pronunciation clip
	 * plays.
	 */
	private void audioFocus(boolean isFocus) {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);	
		if (isFocus) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		} else {
			audioManager.abandonAudioFocus(this);
		}
	}
	/**
	 * Focus changes are ignored, so a clip keeps playing even if another app takes focus.
	 */
	public void onAudioFocusChange(int p1) {

	}

	@Override
   protected void voice(String jsonStr) {
		try {
			JSONObject data=new JSONObject(jsonStr);
			JSONObject symbols=data.getJSONArray("symbols").getJSONObject(0);
			TextView tvVoice1=(TextView)findViewById(R.id.tvVoice1);
			TextView tvVoice2=(TextView)findViewById(R.id.tvVoice2);
			if (symbols.has("ph_en_mp3")) {
				if (!symbols.getString("ph_en_mp3").equals("")) {
					tvVoice1.setVisibility(View.VISIBLE);
					tvVoice1.setText(symbols.getString("ph_en") + "英音");
					Thread enVoiceThread=new Thread(new EnVoiceTask(symbols, tvVoice1));
					enVoiceThread.start();
				} else {
					tvVoice1.setVisibility(View.GONE);
				}
			} else {
				tvVoice1.setVisibility(View.GONE);
			}
			if (symbols.has("ph_am_mp3")) {
				if (!symbols.getString("ph_am_mp3").equals("")) {
					tvVoice2.setVisibility(View.VISIBLE);
					tvVoice2.setText(symbols.getString("ph_am") + "美音");
					if (amPlayer != null) amPlayer.release();
					MediaPlayer mpAm=amPlayer=new MediaPlayer();
					mpAm.setOnCompletionListener(new PlaybackCompletionListener());
					Thread amVoiceThread=new Thread(new AmVoiceTask(mpAm, symbols, tvVoice2));
					amVoiceThread.start();
				} else {
					tvVoice2.setVisibility(View.GONE);	
				}
			} else {
				tvVoice2.setVisibility(View.GONE);
			}
			TextView tvVoice3=(TextView)findViewById(R.id.tvVoice3);
			if (symbols.has("word_symbol")) {
				tvVoice3.setText(symbols.getString("word_symbol").trim());
				tvVoice3.setVisibility(View.VISIBLE);	
			} else {
				tvVoice3.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			findViewById(R.id.tvVoice1).setVisibility(View.GONE);
			findViewById(R.id.tvVoice2).setVisibility(View.GONE);
			findViewById(R.id.tvVoice3).setVisibility(View.GONE);
		}
	}

	@Override
	protected void offlineData(String[] result) {
		// result[0] is shown as the input and result[1] as the translation.
		tvInput.setText(result[0]);
		tvResult.setText(result[1]);
		tvInput.setVisibility(View.VISIBLE);
		tvResult.setVisibility(View.VISIBLE);
		pb(false);
	}

	@Override
	protected void parseJSON(String jsonStr) {
		try {
			StringBuffer result=new StringBuffer();
			StringBuffer input=new StringBuffer();
			switch (getInt("api")) {
				case 0:
					JSONObject data=new JSONObject(jsonStr);
					if (data.getInt("errorCode") == 0) {
						JSONArray translation=data.getJSONArray("translation");
						for (int i=0;i < translation.length();i++) {
							result.append(translation.getString(i));
							if (i != translation.length() - 1) result.append("\n");
						}
						input.append(data.getString("query"));
					} else {
						// With a non-zero errorCode, only the toast reports the error; result and
						// input stay empty unless "basic" is present, and the views and saved
						// values are still updated.
						toast(new TranslationHelper().error(data.getInt("errorCode")));
					}
					if (data.has("basic")) {
						StringBuffer sb=new StringBuffer();
						JSONObject basic=data.getJSONObject("basic");
						JSONArray explains=basic.getJSONArray("explains");
						for (int i=0;i < explains.length();i++) {
							sb.append(explains.getString(i));
							if (i != explains.length() - 1) sb.append("\n");
						}
						if (!sb.toString().equals(result.toString())) {
							result.append("\n\n" + sb);
						}
					}
					break;
				case 1:
					JSONArray mainArray=new JSONArray(jsonStr).getJSONArray(0);
					for (int i=0;i < mainArray.length();i++) {
						JSONArray item=mainArray.getJSONArray(i);
						result.append(item.getString(0));
						input.append(item.getString(1));
					}
					break;
			}
			tvResult.setText(result.toString().trim());
			tvInput.setText(input.toString().trim());
			// With cleanEt on, the box is emptied after every successful parse.
			if (getBoolean("cleanEt"))  etMsg.setText("");
			// Saves the values that onCreate and the cbIsStatusbar case show as the persistent
			// notification.
			getSharedPreferences("last", MODE_PRIVATE).edit().putString("lastInput", input.toString()).putString("lastResult", result.toString()).commit();
			tvInput.setVisibility(View.VISIBLE);
			tvResult.setVisibility(View.VISIBLE);
			LinearLayout ll=(LinearLayout)findViewById(R.id.llTv);
			ll.startAnimation(anim);
			if (getBoolean("isStatusbar")) {
				// A fresh result uses FLAG_AUTO_CANCEL, unlike the persistent notification built
				// from saved values.
				tools.postNotification(input.toString(), result.toString(), input.toString(), Notification.FLAG_AUTO_CANCEL);
			}
		} catch (JSONException e) {
			toast("解析异常 " + e);
		}
		// Runs after both a successful parse and a JSONException, so the progress bar is always
		// turned off by those paths.
		pb(false);
	}

	/**
	 * Boolean flags are written to the "settings" file; commit writes synchronously before
	 * returning.
	 */
	private void putBoolean(String key, boolean value) {
		getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	/**
	 * Every string written here, including fontColor, userName and downloadUrl, goes to the "last"
	 * file, the same file onDestroy and parseJSON write to.
	 */
	private void putString(String key, String value) {
		getSharedPreferences("last", MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Shows text in the custom dialog layout so that the stored font colour can be applied to it.
	 */
	private void alert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog, null);
		TextView tvDialogMsg = (TextView)layout.findViewById(R.id.tvDialogMsg);
		if (!getString("fontColor").equals("")) {
			tvDialogMsg.setTextColor(Color.parseColor(getString("fontColor")));
		}
		tvDialogMsg.setText(message);
		builder.setPositiveButton("确认", new AlertOkListener());
		builder.setView(layout).show();
	}

	class AlertOkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

}
