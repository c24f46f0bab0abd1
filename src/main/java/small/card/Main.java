/*
 * Runs the main translation screen: the text in etMsg, or the clipboard when etMsg is empty, goes
 * to getJSON, and the base class reports back through parseJSON, voice or offlineData, which fill
 * tvInput and tvResult. The last input and result are stored in the "last" preferences, and a
 * notification can be posted. onClick handles every button and checkbox, writing flags to the
 * "settings" preferences and starting or stopping FloatService so that it runs only while "huaci"
 * or "floatBall" is on. Network, download and audio-prepare work runs on plain threads that hand
 * results back as Messages to chatHandler or to the base-class handler. The preference key "api"
 * (0 or 1) chooses both the response parser and the button label, and enPlayer and amPlayer hold
 * the current pronunciation players.
 */
package small.card;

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

import small.fanyi.FloatService;
import small.fanyi.Tools;

/**
 * Implements the audio-focus listener so that audioFocus can pass this activity to
 * requestAudioFocus and abandonAudioFocus; the focus-change callback itself does nothing.
 */
public class Main extends BaseTranslateActivity implements AudioManager.OnAudioFocusChangeListener {
	private Tools tools;
	private EditText etMsg;
	private TextView tvResult,tvInput;
	private Animation anim;
	private TextView btChatSend;
	private TextView tvChat;
	/**
	 * The most recent pronunciation players; voice and EnVoiceSetupRunnable release the previous
	 * one before replacing it, so at most one player per accent stays allocated through these
	 * fields.
	 */
	private MediaPlayer enPlayer,amPlayer;
    /**
     * Attached to etMsg in onCreate so that pressing Enter translates instead of inserting a new
     * line.
     */
    View.OnKeyListener onKey = new EnterKeyListener();
	/**
	 * Created while the activity is constructed, so its handleMessage runs on the main thread even
	 * though ChatRequestTask posts to it from a worker thread.
	 */
	private Handler chatHandler = new ChatMessageHandler();
	@Override
	protected void onPause() {
		super.onPause();
		Intent service=new Intent(Main.this,
								  FloatService.class);
		//关闭时，如果没有开启划词和悬浮球就关闭悬浮窗服务
		if(!getBoolean("huaci")
			&&!getBoolean("floatBall")){
			stopService(service);
		}
		else{
			startService(service);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		scheduleShowInput();
	}
	/**
	 * Called from both onCreate and onStart. The keyboard request is made only when "inputMethod"
	 * is set, and it is delayed by 400 ms on a new Timer, so it runs after the layout has been set
	 * up rather than during it.
	 */
	private void scheduleShowInput() {
		if(getBoolean("inputMethod")){
			new Timer().schedule(new ShowInputMethodTask(),400);
		}
	}
	/**
	 * Runs on the Timer's background thread and asks the input method manager of etMsg's context
	 * to show the keyboard for etMsg.
	 */
	class ShowInputMethodTask extends TimerTask {
		@Override
		public void run() {
			((InputMethodManager)etMsg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(etMsg,0);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Selects the restored text so the first keystroke replaces it instead of appending to it.
		etMsg.selectAll();
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the field under "etBeforeMsg" in the "last" preferences, and onCreate puts it
		// back. commit writes synchronously, so the value is stored before the activity is torn
		// down.
		getSharedPreferences("last",MODE_PRIVATE).edit()
			.putString("etBeforeMsg",etMsg.getText().toString())
			.commit();
	}
	/**
	 * Calls pb(true) first, so every path must end in getJSON or in pb(false). For example, with
	 * an empty field and "hello" on the clipboard: if "cleanEt" is off the field shows "hello"
	 * fully selected, and getJSON("hello") is called. With no clip, the code shows a toast and
	 * calls pb(false) to balance the earlier call.
	 */
	private void translateInput() {
		pb(true);
		if(etMsg.getText().toString().equals("")){
			ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if(!cm.hasPrimaryClip()){
				toast("剪贴板没有内容");
				pb(false);
			}
			else{
				//获取粘贴剪贴板内容
				String sharedMsg=cm.getText().toString();
				//粘贴后选中所有
				if(!getBoolean("cleanEt")){
					etMsg.setText(sharedMsg);
					etMsg.selectAll();
				}
				getJSON(sharedMsg);
			}
		}
		else
			getJSON(etMsg.getText().toString());
	}
	/**
	 * The hardware menu key works as a translate key; returning false means no options menu is
	 * ever shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		translateInput();
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		// Keeps the layout panned rather than resized when the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The theme is set before setContentView because views take their style when they are
		// inflated, so a change to "transparent" only shows after the activity is recreated.
		if(getBoolean("transparent"))
			setTheme(R.style.AppTheme2);
		setContentView(R.layout.main);
		tools=new Tools(this);
		//Ping dict
		long lastRequest=getLong("lastRequest");
		if(System.currentTimeMillis()-lastRequest>3600*1000){
			DictApiPingTask dictApiPingTask=new DictApiPingTask();
			new Thread(dictApiPingTask).start();
			GoogleApiPingTask googleApiPingTask=new GoogleApiPingTask();
			new Thread(googleApiPingTask).start();
			YoudaoApiPingTask youdaoApiPingTask=new YoudaoApiPingTask();
			new Thread(youdaoApiPingTask).start();
			putLong("lastRequest",System.currentTimeMillis());
		}
		etMsg=(EditText)findViewById(R.id.etMsg);
		tvInput=(TextView)findViewById(R.id.tvInput);
		tvResult=(TextView)findViewById(R.id.tvResult);
		anim=AnimationUtils.loadAnimation(Main.this,R.anim.end_in);
		// An empty "fontColor" keeps the layout's colours. A value saved through
		// ThemeSaveClickListener has already passed Color.parseColor, so parsing it again here
		// does not throw.
		if(!getString("fontColor").equals("")){
			etMsg.setBackgroundColor(Color.TRANSPARENT);
			int fontColor=Color.parseColor(getString("fontColor"));
			int[] textViews={
				R.id.btChooseApi,
				R.id.btSettings,
				R.id.btCleanEt,
				R.id.btFanyi,
				R.id.btUpdate,
				R.id.btAbout,
				R.id.btTheme
			};
			for(int i=0;i<textViews.length;i++){
				findTextView(textViews[i]).setTextColor(fontColor);
			}
			int[] checkBoxs={
				R.id.cbHuaci,
				R.id.cbCleanEt,
				R.id.cbFloatBall,
				R.id.cbHuaciOnly,
				R.id.cbHuaciStatusbar,
				R.id.cbInputMethod,
				R.id.cbIsStatusbar
			};
			for(int i=0;i<checkBoxs.length;i++){
				findCheckBox(checkBoxs[i]).setTextColor(fontColor);
			}
			int[] textViews2={
				R.id.tvResult,
				R.id.tvVoice1,
				R.id.tvVoice2,
				R.id.tvVoice3,
				R.id.tvInput
			};
			for(int i=0;i<textViews2.length;i++){
				findTextViewAt(textViews2[i]).setTextColor(fontColor);
			}
			etMsg.setTextColor(fontColor);
		}
		//恢复上次粘贴的内容
		etMsg.setText(getString("etBeforeMsg"));
		// The startup notification uses FLAG_NO_CLEAR so it stays in place, while parseJSON posts
		// fresh results with FLAG_AUTO_CANCEL.
		if(getBoolean("isStatusbar")){
			tools.postNotification(getString("lastInput"),getString("lastResult"),getString("lastInput"),Notification.FLAG_NO_CLEAR);
		}
		((TextView)findViewById(R.id.btFanyi)).setOnLongClickListener(new FanyiLongClickListener());
		TextView btChooseApi=(TextView)findViewById(R.id.btChooseApi);
		// Only api values 0 and 1 are labelled; any other stored value leaves the button's layout
		// text unchanged.
		switch(getInt("api")){
			case 0:
				btChooseApi.setText("有道");
				break;
			case 1:
				btChooseApi.setText("谷歌");
				break;
		}
		//先恢复原始状态(最近一次开启或者停止),然后悬浮球开关进行切换状态
		if(getBoolean("huaci")
			|| getBoolean("floatBall")){
			Intent service=new Intent(Main.this,FloatService.class);
			startService(service);
		}
		if(!getBoolean("is1.0.2First")){
		}
		// The initial button state is set here by hand, because InputTextWatcher only reacts to
		// later edits.
		etMsg.setOnKeyListener(onKey);
		if(etMsg.getText().toString().equals(""))
			((TextView)findViewById(R.id.btFanyi)).setText("粘贴翻译");
		else
			((TextView)findViewById(R.id.btCleanEt)).setVisibility(View.VISIBLE);
		etMsg.addTextChangedListener(new InputTextWatcher());
		scheduleShowInput();
	}
	private TextView findTextView(int id) {
		return (TextView)findViewById(id);
	}
	private CheckBox findCheckBox(int id) {
		return (CheckBox)findViewById(id);
	}
	private TextView findTextViewAt(int id) {
		return (TextView)findViewById(id);
	}
	class FanyiLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			switchApi();
			return true;
		}
	}
	/**
	 * Toggles "api" between 0 and 1, relabels the button and translates again at once with the new
	 * source. For example, with api 0 and the field holding "cat", api becomes 1 and
	 * getJSON("cat") runs. With an empty field, the value stored under "last" is sent instead.
	 */
	private void switchApi() {
		TextView btChooseApi=(TextView)findViewById(R.id.btChooseApi);
		switch(getInt("api")){
			case 0:
				putInt("api",1);
				btChooseApi.setText("谷歌");
				break;
			case 1:
				putInt("api",0);
				btChooseApi.setText("有道");
				break;
		}
		if(etMsg.getText().toString().equals("")){
			pb(true);
			getJSON(getString("last"));
		}
		else{
			pb(true);
			getJSON(etMsg.getText().toString());
		}
	}
	class InputTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			String msg=s.toString();
			TextView btFanyi=(TextView)findViewById(R.id.btFanyi);
			TextView btCleanEt=(TextView)findViewById(R.id.btCleanEt);
			if(msg.equals("")){
				btFanyi.setText("粘贴翻译");
				btCleanEt.setVisibility(View.GONE);
			}
			else{
				btFanyi.setText("翻译");
				btCleanEt.setVisibility(View.VISIBLE);
			}
		}
	}
	//回车键触发翻译
	class EnterKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v,int keyCode,KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_DOWN){
				translateInput();
				return true;
			}
			return false;
		}
	}
	//Chat
	private void getData(String msg) {
		new Thread(new ChatRequestTask(msg)).start();
	}
	class ChatRequestTask implements Runnable {
		private final String msg;
		@Override
		public void run() {
			try {
				Message message=new Message();
				URL url;
				// The message text and the stored user name are URL-encoded as UTF-8 so spaces,
				// '&' and non-ASCII text survive in the query string.
				if(msg==null){
					url=new URL("http://chat.cardapp.example/comments.html");
					message.what=0;
				}
				else{
					url=new URL("http://chat.cardapp.example/publish.php?msg="
								+URLEncoder.encode(msg,"UTF-8")
								+"&userName="
								+URLEncoder.encode(getString("userName"),"UTF-8"));
					message.what=1;
				}
				URLConnection conn=url.openConnection();
				// Only the connect timeout is set (8000 ms), so a server that accepts the
				// connection but stalls can still hold this worker thread.
				conn.setConnectTimeout(8000);
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
				StringBuffer sb=new StringBuffer();
				String line;
				// readLine strips the line breaks, so a multi-line body reaches the handler as one
				// joined string; JSON parsing does not depend on them.
				while((line=br.readLine())!=null){
					sb.append(line);
				}
				br.close();
				message.obj=sb.toString();
				chatHandler.sendMessage(message);
			} catch(Exception e) {
				if(msg!=null)
					chatHandler.sendMessage(chatHandler.obtainMessage(1,"连接服务器失败"));
			}
		}
		ChatRequestTask(String msg) {
			super();
			this.msg = msg;
		}
	}
	/**
	 * Stores the dialog's send button and text view in the fields that chatHandler writes to. Both
	 * are assigned before getData(null) starts the fetch, so the reply always finds them set.
	 */
	private void chat() {
		AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
		LinearLayout dialog=(LinearLayout)getLayoutInflater().inflate(R.layout.chat,null);
		btChatSend=(TextView)dialog.findViewById(R.id.btChatSend);
		tvChat=(TextView)dialog.findViewById(R.id.tvChat);
		//dialog color
		String fontColor=getString("fontColor");
		EditText et=(EditText)dialog.findViewById(R.id.etChatMsg);
		if(!fontColor.equals("")){
			int fontColor_i=Color.parseColor(fontColor);
			btChatSend.setTextColor(fontColor_i);
			tvChat.setTextColor(fontColor_i);
			et.setTextColor(fontColor_i);
		}
		getData(null);
		btChatSend.setOnClickListener(new ChatSendClickListener(et));
		builder.setNegativeButton("关闭",new ChatDialogClickListener());
		builder.setView(dialog).show();
	}
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.btChat:
				// The dialog argument is null here; ChatEntryClickListener never reads it.
				new ChatEntryClickListener().onClick(null,0);
				break;
			case R.id.btDonate:
			case R.id.btMainDonate:
				tools.postUrl("http://static.cardapp.example/other/small_fanyi.html");
				break;
			case R.id.btChooseApi:
				switchApi();
				break;
			case R.id.btFanyi:
				translateInput();
				break;
			case R.id.btTips:	
				alert("【请在设置内给予卡片翻译“悬浮窗”、“锁屏显示”等权限，并将卡片翻译加入清理白名单，否则可能导致划词翻译、桌面悬浮等功能异常！】\n"
					  +"1、点击音标可播放读音\n"
					  +"2、双击文字内容可选择复制\n"
					  +"3、长按“翻译(粘贴翻译)”可切换翻译api\n"
					  +"4、桌面悬浮、划词翻译无效？请给予卡片翻译“悬浮窗权限”\n"
					  +"5、支持“长按、选择文字、分享、卡片翻译”的方式进行翻译\n"
					  +"6、支持“长按、更多、翻译”的方式进行翻译(Android 6.0及以上系统)\n"
					  +"7、卡片翻译内置有道、谷歌两个翻译源，支持多种外语到中文、中文到英文的翻译");
				break;
			case R.id.btAbout:
				LinearLayout about=(LinearLayout)getLayoutInflater().inflate(R.layout.about,null);
				tools.getDialog(
					about,
					"","","确定",null,
					"聊天",new ChatEntryClickListener(),
					"捐赠",new SiteOpenListener());
				break;
			case R.id.btTheme:
				AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
				LinearLayout dialog=(LinearLayout)getLayoutInflater().inflate(R.layout.theme,null);
				TextView btColorCode=(TextView)dialog.findViewById(R.id.btColorCode);
				TextView btUse=(TextView)dialog.findViewById(R.id.btUse);
				EditText etFont=(EditText)dialog.findViewById(R.id.etFont);
				CheckBox transparent=(CheckBox)dialog.findViewById(R.id.cbTransparent);
				transparent.setChecked(getBoolean("transparent"));
				transparent.setOnClickListener(new TransparentCheckListener(transparent));
				if(!getString("fontColor").equals("")){
					int fontColor_i=Color.parseColor(getString("fontColor"));
					((TextView)dialog.findViewById(R.id.tv1)).setTextColor(fontColor_i);
					btColorCode.setTextColor(fontColor_i);
					btUse.setTextColor(fontColor_i);
					etFont.setTextColor(fontColor_i);
					transparent.setTextColor(fontColor_i);
				}
				etFont.setText(getString("fontColor"));
				btUse.setOnClickListener(new ThemeSaveClickListener(etFont));
				builder.setNegativeButton("取消",new ThemeDismissListener());
				builder.setView(dialog).show();
				break;
			case R.id.btUpdate:
				String btValue="重新下载",msg="未下载";
				try{
					// Checks whether the offline dictionary exists by opening it read-only and
					// closing it at once. Success marks it as downloaded, and any exception leaves
					// the "not downloaded" text and switches the button to "download now".
					SQLiteDatabase.openDatabase("data/data/small.card/files/dictionary.db",null,SQLiteDatabase.OPEN_READONLY).close();
					msg="已下载";
				} catch(Exception e) {
					btValue="立即下载";
				}
				tools.getDialog(null,"离线词库",
								"您可以下载卡片翻译的离线词库(约0.85M)，这样您在无网络时也可正常翻译一些常见词语！"
								+" 离线词库状态："+msg,
								btValue,new DownloadConfirmListener(),
								"取消",null,
								"",null);
				break;
			case R.id.btSettings:
				LinearLayout llSettings=(LinearLayout)findViewById(R.id.settingsLinearLayout);
				LinearLayout llTv=(LinearLayout)findViewById(R.id.llTv);
				LinearLayout llBtAndEt=(LinearLayout)findViewById(R.id.llBtAndEt);
				LinearLayout llToolsEnd=(LinearLayout)findViewById(R.id.llToolsEnd);
				TextView btSettings=(TextView)findViewById(R.id.btSettings);
				// Opening the settings panel syncs every checkbox from the stored flags, hides the
				// result area, the input row and the tool row, and changes the button label.
				// Closing it does the reverse, with a slide-in animation.
				if(llSettings.getVisibility()==View.GONE){
					llSettings.startAnimation(anim);
					llSettings.setVisibility(View.VISIBLE);
					CheckBox cbHuaciStatusbar=(CheckBox)findViewById(R.id.cbHuaciStatusbar);
					CheckBox cbHuaciOnlyStatusbar=(CheckBox)findViewById(R.id.cbHuaciOnly);
					llTv.setVisibility(View.GONE);
					findCheckBox(R.id.cbIsStatusbar).setChecked(getBoolean("isStatusbar"));
					findCheckBox(R.id.cbCleanEt).setChecked(getBoolean("cleanEt"));
					findCheckBox(R.id.cbHuaci).setChecked(getBoolean("huaci"));
					cbHuaciOnlyStatusbar.setChecked(getBoolean("huaciOnly"));
					findCheckBox(R.id.cbFloatBall).setChecked(getBoolean("floatBall"));
					cbHuaciStatusbar.setChecked(getBoolean("huaciStatusbar"));
					findCheckBox(R.id.cbInputMethod).setChecked(getBoolean("inputMethod"));
					// The two sub-options only matter while "huaci" is on, so they stay hidden
					// until the cbHuaci case shows them.
					if(!getBoolean("huaci")){
						cbHuaciStatusbar.setVisibility(View.GONE);
						cbHuaciOnlyStatusbar.setVisibility(View.GONE);
					}
					llBtAndEt.setVisibility(View.GONE);
					llToolsEnd.setVisibility(View.INVISIBLE);
					btSettings.setText("收起");
				}
				else{
					llSettings.setVisibility(View.GONE);
					llTv.setVisibility(View.VISIBLE);
					Animation animation=AnimationUtils.loadAnimation(Main.this,R.anim.right_in);
					llBtAndEt.setVisibility(View.VISIBLE);
					llBtAndEt.startAnimation(animation);
					llToolsEnd.setVisibility(View.VISIBLE);
					llToolsEnd.startAnimation(animation);
					btSettings.setText("设置");
				}
				break;
			case R.id.cbIsStatusbar:
				if(findCheckBox(R.id.cbIsStatusbar).isChecked()){
					putBoolean("isStatusbar",true);
					tools.postNotification(getString("lastInput"),getString("lastResult"),getString("lastInput"),Notification.FLAG_NO_CLEAR);
				}
				else{
					putBoolean("isStatusbar",false);
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(1);
				}
				break;
			case R.id.btCleanEt:
				etMsg.setText("");
				break;
			case R.id.cbCleanEt:
				if(findCheckBox(R.id.cbCleanEt).isChecked())
					putBoolean("cleanEt",true);
				else
					putBoolean("cleanEt",false);
				break;
			case R.id.cbFloatBall:
				Intent service=new Intent(Main.this,
										  FloatService.class);
				// Stopping before starting forces a fresh service instance; startService alone on
				// a running service does not recreate it.
				if(findCheckBox(R.id.cbFloatBall).isChecked()){
					putBoolean("floatBall",true);
					stopService(service);
					startService(service);
				}
				else{
					putBoolean("floatBall",false);
					// Turning the ball off while "huaci" is still on must keep the service alive,
					// so it is restarted; only when both are off is it stopped for good.
					if(getBoolean("huaci")){
						stopService(service);
						startService(service);
					}
					else
						stopService(service);
				}
				break;
			case R.id.cbInputMethod:
				if(findCheckBox(R.id.cbInputMethod).isChecked())
					putBoolean("inputMethod",true);
				else
					putBoolean("inputMethod",false);
				break;
			case R.id.cbHuaciOnly:
				if(findCheckBox(R.id.cbHuaciOnly).isChecked())
					putBoolean("huaciOnly",true);
				else
					putBoolean("huaciOnly",false);
				break;
			case R.id.cbHuaci:{
				CheckBox cbHuaciStatusbar=(CheckBox)findViewById(R.id.cbHuaciStatusbar);
				CheckBox cbHuaciOnlyStatusbar=(CheckBox)findViewById(R.id.cbHuaciOnly);
				Intent service2=new Intent(Main.this,
										  FloatService.class);
				if(findCheckBox(R.id.cbHuaci).isChecked()){
					putBoolean("huaci",true);
					stopService(service2);
					startService(service2);
					cbHuaciStatusbar.setVisibility(View.VISIBLE);
					cbHuaciOnlyStatusbar.setVisibility(View.VISIBLE);
				}
				else{
					putBoolean("huaci",false);
					if(getBoolean("floatBall")){
						stopService(service2);
						startService(service2);
					}
					else
						stopService(service2);
					cbHuaciStatusbar.setVisibility(View.GONE);
					cbHuaciOnlyStatusbar.setVisibility(View.GONE);
				}
				// Shows the hint once: "isHuaciFirst" is set right after the first alert, the
				// first time the checkbox is clicked either way.
				if(!getBoolean("isHuaciFirst")){
					alert("开启划词翻译翻译后只需选择文字并复制即可出现翻译结果(请注意给予卡片翻译“悬浮窗权限”)");
					putBoolean("isHuaciFirst",true);
				}
				break;
			}
			case R.id.cbHuaciStatusbar:
				if(findCheckBox(R.id.cbHuaciStatusbar).isChecked())
					putBoolean("huaciStatusbar",true);
				else
					putBoolean("huaciStatusbar",false);
				break;
		}
	}
	class SiteOpenListener implements AlertDialog.OnClickListener {
    	@Override
    	public void onClick(DialogInterface dialog,int which) {
    		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://static.cardapp.example/other/small_fanyi.html"));
			startActivity(intent);
		}
	}
	class ThemeDismissListener implements AlertDialog.OnClickListener {
    	@Override
    	public void onClick(DialogInterface dialog,int which) {
    		dialog.dismiss();
		}
	}
	class ChatEntryClickListener implements AlertDialog.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog,int which) {
			if(getString("userName").equals("")){
				AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
				LinearLayout loginDialog=(LinearLayout)getLayoutInflater().inflate(R.layout.login,null);
				EditText etUserName=(EditText)loginDialog.findViewById(R.id.etUserName);
				TextView tvLoginMsg=(TextView)loginDialog.findViewById(R.id.tvLoginMsg);
				//dialog color
				String fontColor=getString("fontColor");
				if(!fontColor.equals("")){
					int fontColor_i=Color.parseColor(fontColor);
					etUserName.setTextColor(fontColor_i);
					tvLoginMsg.setTextColor(fontColor_i);
				}
				builder.setPositiveButton("确认",new LoginPositiveListener(etUserName));
				builder.setNegativeButton("取消",new LoginCancelListener());
				builder.setView(loginDialog).show();
			}
			else
				chat();
		}
		class LoginCancelListener implements AlertDialog.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		}
		class LoginPositiveListener implements AlertDialog.OnClickListener {
			private final EditText et;
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// putString writes to the "last" preferences, so the user name lives alongside the
				// last input and result rather than in "settings".
				putString("userName",et.getText().toString());
				chat();
			}
			LoginPositiveListener(EditText et) {
				super();
				this.et = et;
			}
		}
	}
	class ChatDialogClickListener implements AlertDialog.OnClickListener {
    	@Override
    	public void onClick(DialogInterface dialog,int which) {
			dialog.dismiss();
		}
		class ChatDialogDismissListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		}
		class ChatUserNameSaveListener implements DialogInterface.OnClickListener {
			private final EditText et;
			@Override
			public void onClick(DialogInterface dialog,int which) {
				putString("userName",et.getText().toString());
				chat();
			}
			ChatUserNameSaveListener(EditText et) {
				this.et = et;
			}
		}
	}
	class ThemeSaveClickListener implements View.OnClickListener {
		private final EditText etFont;
		@Override
		public void onClick(View v) {
			String font=etFont.getText().toString();
			if(!font.equals("")){
				try{
					Color.parseColor(font);
				}catch(IllegalArgumentException e){
					toast("颜色代码无效");
					return;
				}
			}
			// save
			putString("fontColor",font);
			toast("重启Card翻译主题生效");
			finish();
		}
		ThemeSaveClickListener(EditText et) {
			super();
			this.etFont = et;
		}
	}
	class DownloadConfirmListener implements AlertDialog.OnClickListener {
    	@Override
    	public void onClick(DialogInterface dialog,int which) {
    		// Starts the download on its own thread; the toast appears right away, and the outcome
    		// arrives later as a what 3 message.
    		downloadDb();
    		toast("请稍等，正在下载离线词库……");
		}
	}
	class TransparentCheckListener implements View.OnClickListener {
		private final CheckBox cb;
		@Override
		public void onClick(View v) {
			if(cb.isChecked())
				putBoolean("transparent",true);
			else
				putBoolean("transparent",false);
		}
		TransparentCheckListener(CheckBox cb) {
			super();
			this.cb = cb;
		}
	}
	class TransparentToggleListener implements View.OnClickListener {
		private final CheckBox cb;
		@Override
		public void onClick(View v) {
			if(cb.isChecked())
				putBoolean("transparent",true);
			else
				putBoolean("transparent",false);
		}
		TransparentToggleListener(CheckBox cb) {
			super();
			this.cb = cb;
		}
	}
	/**
	 * Sends one GET with an empty query and ignores any failure; only the request itself matters,
	 * not the response.
	 */
	class DictApiPingTask implements Runnable { //ping
		@Override
		public void run() {
			try{
				String url="http://dict-co.iciba.com/api/dictionary.php";
				tools.sendGet(url,"");
			}
			catch(Exception e){
			}
		}
	}
	class GoogleApiPingTask implements Runnable { //ping
		@Override
		public void run() {
			try{
				String url="http://translate.google.cn/translate_a/single";
				tools.sendGet(url,"");
			}
			catch(Exception e){
			}
		}
	}
	class YoudaoApiPingTask implements Runnable { //ping
		@Override
		public void run() {
			try{
				String url="http://fanyi.youdao.com/openapi.do";
				tools.sendGet(url,"");
			}
			catch(Exception e){
			}
		}
	}
	/**
	 * Streams the dictionary in 1024-byte chunks into the private file "dictionary.db", replacing
	 * any earlier copy, which is the file the btUpdate case opens. Success and IOException both
	 * send a what 3 message whose text describes the result.
	 */
	class DictDownloadTask implements Runnable {
		@Override
		public void run() {
			Message message=new Message();
			message.what=3;
			try{
		    	HttpURLConnection conn=(HttpURLConnection)new URL("http://static.cardapp.example/dictionary.db").openConnection();
		    	InputStream is=conn.getInputStream();
		    	OutputStream fos=openFileOutput("dictionary.db",MODE_PRIVATE);
		    	byte[] bs=new byte[1024];
		    	int len;
	    		while((len=is.read(bs))!=-1){
	    			fos.write(bs,0,len);
	    		}
		    	fos.flush();
		    	fos.close();
		    	is.close();
	    		message.obj="卡片翻译：离线词库已下载";
	    		handler.sendMessage(message);
			}
			catch(IOException e){
				message.obj="下载异常 "+e.toString();
				handler.sendMessage(message);
			}
		}
		class EnPlaybackDoneListener implements MediaPlayer.OnCompletionListener {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				putBoolean("static.small.card.isPlayEn",false);
			}
		}
		class EnReplayClickListener implements View.OnClickListener {
			private final MediaPlayer mpEn;
			@Override
			public void onClick(View v) {
				new Thread(new EnReplayRunnable(mpEn)).start();
			}
			EnReplayClickListener(MediaPlayer mpEn) {
				super();
				this.mpEn = mpEn;
			}
			class EnReplayRunnable implements Runnable {
				private final MediaPlayer mpEn;
				/**
				 * prepare runs on this worker thread because it can block while the data source is
				 * fetched; a failure is ignored, and start is still called. A music-stream volume
				 * of 3 or less sends a what 3 warning message first.
				 */
				@Override
				public void run() {
					//prepare
					try{
						mpEn.prepare();
					}catch(Exception e){}
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					putBoolean("static.small.card.isPlayEn",true);
					mpEn.start();
				}
				EnReplayRunnable(MediaPlayer mpEn) {
					super();
					this.mpEn = mpEn;
				}
			}
		}
	}
	class ChatSendClickListener implements View.OnClickListener {
		private final EditText et;
		@Override
		public void onClick(View v) {
			getData(et.getText().toString());
			btChatSend.setClickable(false);
			toast("发送中……请勿重复点击");
		}
		ChatSendClickListener(EditText et) {
			super();
			this.et = et;
		}
	}
	class ChatMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				try{
	    			JSONArray ja=new JSONArray((String)msg.obj);
	    			StringBuffer sb=new StringBuffer();
	    			// Walks from the last index down to 1, so the newest entries come first and
	    			// index 0 is never shown. For example, with three entries, index 2 and then
	    			// index 1 are displayed.
	    			for(int i=ja.length()-1;i>0;i--){
	    				String comment=ja.getString(i);
	    				sb.append(comment+"\n\n");
	    			}
	    			tvChat.setMovementMethod(new ScrollingMovementMethod());
	    			tvChat.setText(sb.toString());
				} catch(Exception e) {
					toast("异常 "+e.toString());
				}
				break;
			case 1:
				toast((String)msg.obj);
				btChatSend.setClickable(true);
				break;
			default:break;
			}
		}
	}
	private void downloadDb() {
		new Thread(new DictDownloadTask()).start();
	}
	private void openUrl(String url) {
		startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
	}
	class DonateClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog,int which) {
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://cardapp.example/donate/small_fanyi/")));
		}
	}
	/**
	 * Requests transient focus that lets other audio duck, or abandons it. Each focus-aware play
	 * runnable calls it with true, and the matching completion listener calls it with false.
	 */
	private void audioFocus(boolean b) {
		AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
		if(b)
			am.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		else
			am.abandonAudioFocus(this);
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
	}
	class EnFocusReleaseListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer arg0) {
			putBoolean("static.small.card.isPlayEn",false);
		}
		class EnFocusDoneListener implements MediaPlayer.OnCompletionListener {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				audioFocus(false);
			}
		}
		class EnFocusPlayClickListener implements View.OnClickListener {
			private final MediaPlayer mpEn;
			@Override
			public void onClick(View v) {
				new Thread(new EnFocusPlayRunnable(mpEn)).start();
			}
			EnFocusPlayClickListener(MediaPlayer mpEn) {
				super();
				this.mpEn = mpEn;
			}
			class EnFocusPlayRunnable implements Runnable {
				private final MediaPlayer mpEn;
				/**
				 * Same sequence as the other play runnables, but it takes audio focus instead of
				 * setting "isPlayEn"; EnFocusDoneListener is what gives that focus back.
				 */
				@Override
				public void run() {
					//prepare
					try{
						mpEn.prepare();
					}catch(Exception e){}
					
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					audioFocus(true);
					mpEn.start();
				}
				EnFocusPlayRunnable(MediaPlayer mpEn) {
					super();
					this.mpEn = mpEn;
				}
			}
		}
	}
	class EnVoiceStateSetupRunnable implements Runnable {
		private final JSONObject symbols;
		private final TextView tvVoice1;
		@Override
		public void run() {
			MediaPlayer mpEn=new MediaPlayer();
			mpEn.setOnCompletionListener(new EnStateDoneListener());
			try{
				mpEn.setDataSource(symbols.getString("ph_en_mp3"));
			}catch(Exception e){}
			tvVoice1.setOnClickListener(new EnStatePlayClickListener(mpEn));
		}
		EnVoiceStateSetupRunnable(JSONObject symbols, TextView tvVoice1) {
			super();
			this.symbols = symbols;
			this.tvVoice1 = tvVoice1;
		}
		class EnStateDoneListener implements MediaPlayer.OnCompletionListener {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				putBoolean("static.small.card.isPlayEn",false);
			}
		}
		class EnStatePlayClickListener implements View.OnClickListener {
			private final MediaPlayer mpEn;
			@Override
			public void onClick(View v) {
				new Thread(new EnStatePlayRunnable(mpEn)).start();
			}
			EnStatePlayClickListener(MediaPlayer mpEn) {
				super();
				this.mpEn = mpEn;
			}
			class EnStatePlayRunnable implements Runnable {
				private final MediaPlayer mpEn;
				/**
				 * prepare blocks until the source is loaded, then the low-volume warning is sent,
				 * the "isPlayEn" flag is set and playback starts; EnStateDoneListener clears the
				 * flag.
				 */
				@Override
				public void run() {
					//prepare
					try{
						mpEn.prepare();
					}catch(Exception e){}
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					putBoolean("static.small.card.isPlayEn",true);
					mpEn.start();
				}
				EnStatePlayRunnable(MediaPlayer mpEn) {
					super();
					this.mpEn = mpEn;
				}
			}
		}
	}
	class EnPlaybackStopListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer arg0) {
			putBoolean("static.small.card.isPlayEn",false);
		}
		class EnPlaybackEndListener implements MediaPlayer.OnCompletionListener {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				putBoolean("static.small.card.isPlayEn",false);
			}
		}
		class EnVoicePlayClickListenerAlt implements View.OnClickListener {
			private final MediaPlayer mpEn;
			@Override
			public void onClick(View v) {
				new Thread(new EnVoicePlayRunnableAlt(mpEn)).start();
			}
			EnVoicePlayClickListenerAlt(MediaPlayer mpEn) {
				super();
				this.mpEn = mpEn;
			}
			class EnVoicePlayRunnableAlt implements Runnable {
				private final MediaPlayer mpEn;
				/**
				 * Prepares the player, warns when the music volume is 3 or less, sets "isPlayEn"
				 * and starts playback.
				 */
				@Override
				public void run() {
					//prepare
					try{
						mpEn.prepare();
					}catch(Exception e){}
					
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					putBoolean("static.small.card.isPlayEn",true);
					mpEn.start();
				}
				EnVoicePlayRunnableAlt(MediaPlayer mpEn) {
					super();
					this.mpEn = mpEn;
				}
			}
		}
	}
	class AmDismissListener implements AlertDialog.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog,int which) {
			// dismiss
			dialog.dismiss();
		}
		class AmPlayClickListener implements View.OnClickListener {
			private final MediaPlayer mpAm;
			@Override
			public void onClick(View v) {
				new Thread(new AmPlayRunnable(mpAm)).start();
			}
			AmPlayClickListener(MediaPlayer mpAm) {
				super();
				this.mpAm = mpAm;
			}
			class AmPlayRunnable implements Runnable {
				private final MediaPlayer mpAm;
				/**
				 * Plays the American-English player with the same prepare, volume-warning and
				 * "isPlayEn" sequence that the English runnables use.
				 */
				@Override
				public void run() {
					//prepare
					try{
						mpAm.prepare();
					}catch(Exception e){}
					
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					putBoolean("static.small.card.isPlayEn",true);
					mpAm.start();
				}
				AmPlayRunnable(MediaPlayer mpAm) {
					super();
					this.mpAm = mpAm;
				}
			}
		}
	}
	class AmDismissListenerAlt implements AlertDialog.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog,int which) {
			// dismiss
			dialog.dismiss();
		}
		class AmFocusPlayClickListener2 implements View.OnClickListener {
			private final MediaPlayer mpAm;
			@Override
			public void onClick(View v) {
				new Thread(new AmFocusPlayRunnable2(mpAm)).start();
			}
			AmFocusPlayClickListener2(MediaPlayer mpAm) {
				super();
				this.mpAm = mpAm;
			}
			class AmFocusPlayRunnable2 implements Runnable {
				private final MediaPlayer mpAm;
				/**
				 * Prepares the American-English player, warns on low volume and takes audio focus
				 * before starting.
				 */
				@Override
				public void run() {
					//prepare
					try{
						mpAm.prepare();
					}catch(Exception e){}
					
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					audioFocus(true);
					mpAm.start();
				}
				AmFocusPlayRunnable2(MediaPlayer mpAm) {
					super();
					this.mpAm = mpAm;
				}
			}
		}
	}
	class AmVoiceSetupRunnable implements Runnable {
		private final MediaPlayer mpAm;
		private final JSONObject symbols;
		private final TextView tvVoice2;
		@Override
		public void run() {
			try{
				mpAm.setDataSource(symbols.getString("ph_am_mp3"));
			}catch(Exception e){}
			tvVoice2.setOnClickListener(new AmVoicePlayClickListener2(mpAm));
		}
		AmVoiceSetupRunnable(MediaPlayer mpAm, JSONObject symbols, TextView tvVoice2) {
			super();
			this.mpAm = mpAm;
			this.symbols = symbols;
			this.tvVoice2 = tvVoice2;
		}
		class AmVoicePlayClickListener2 implements View.OnClickListener {
			private final MediaPlayer mpAm;
			@Override
			public void onClick(View v) {
				new Thread(new AmVoicePlayRunnable2(mpAm)).start();
			}
			AmVoicePlayClickListener2(MediaPlayer mpAm) {
				super();
				this.mpAm = mpAm;
			}
			class AmVoicePlayRunnable2 implements Runnable {
				private final MediaPlayer mpAm;
				@Override
				public void run() {
					//prepare
					try{
						mpAm.prepare();
					}catch(Exception e){}
					
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					audioFocus(true);
					mpAm.start();
				}
				AmVoicePlayRunnable2(MediaPlayer mpAm) {
					super();
					this.mpAm = mpAm;
				}
			}
		}
	}
	class AmPlaybackDoneListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			audioFocus(false);
		}
		class AmVoicePlayClickListener implements View.OnClickListener {
			private final MediaPlayer mpAm;
			@Override
			public void onClick(View v) {
				new Thread(new AmVoicePlayRunnable(mpAm)).start();
			}
			AmVoicePlayClickListener(MediaPlayer mpAm) {
				super();
				this.mpAm = mpAm;
			}
			class AmVoicePlayRunnable implements Runnable {
				private final MediaPlayer mpAm;
				@Override
				public void run() {
					//prepare
					try{
						mpAm.prepare();
					}catch(Exception e){}
					
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					putBoolean("static.small.card.isPlayEn",true);
					mpAm.start();
				}
				AmVoicePlayRunnable(MediaPlayer mpAm) {
					super();
					this.mpAm = mpAm;
				}
			}
		}
	}
	@Override
	protected void voice(String text){
		try{
			JSONObject symbols=new JSONObject(text).getJSONArray("symbols").getJSONObject(0);
			TextView tvVoice1=(TextView)findViewById(R.id.tvVoice1);
			TextView tvVoice2=(TextView)findViewById(R.id.tvVoice2);
			if(symbols.has("ph_en_mp3")){
				if(symbols.getString("ph_en_mp3").equals("")){
					tvVoice1.setVisibility(View.GONE);
				}
				else{
					tvVoice1.setVisibility(View.VISIBLE);
					tvVoice1.setText(symbols.getString("ph_en")+"英音");
					new Thread(new EnVoiceSetupRunnable(symbols,tvVoice1)).start();
				}
			}
			else
				tvVoice1.setVisibility(View.GONE);
			if(symbols.has("ph_am_mp3")){
				if(symbols.getString("ph_am_mp3").equals("")){
					tvVoice2.setVisibility(View.GONE);
				}
				else{
					tvVoice2.setVisibility(View.VISIBLE);
					tvVoice2.setText(symbols.getString("ph_am")+"美音");
					// Releases the previous American player before creating a new one, so repeated
					// lookups do not pile up native players; the player's URL is then set on a
					// worker thread.
					if(amPlayer!=null)
						amPlayer.release();
					final MediaPlayer mpAm=amPlayer=new MediaPlayer();
					mpAm.setOnCompletionListener(new AmPlaybackDoneListener());
					new Thread(new AmVoiceSetupRunnable(mpAm,symbols,tvVoice2)).start();
				}
			}
			else
				tvVoice2.setVisibility(View.GONE);
			TextView tvVoice3=(TextView)findViewById(R.id.tvVoice3);
			if(symbols.has("word_symbol")){
				// "word_symbol" is trimmed and shown without any accent suffix.
				tvVoice3.setText(symbols.getString("word_symbol").trim());
				tvVoice3.setVisibility(View.VISIBLE);
			}
			else{
				tvVoice3.setVisibility(View.GONE);
			}
		}catch(Exception e){
			findViewById(R.id.tvVoice1).setVisibility(View.GONE);
			findViewById(R.id.tvVoice2).setVisibility(View.GONE);
			findViewById(R.id.tvVoice3).setVisibility(View.GONE);
		}
	}
	@Override
	protected void parseJSON(String text) {
		// api 0 reads an object: errorCode 0 joins "translation" with newlines and takes "query"
		// as the source, and any other code shows a toast. "basic.explains" is then appended after
		// a blank line unless it matches the translation text exactly. For example, translation
		// ["好"] with explains ["好"] adds nothing more. api 1 reads nested arrays whose first
		// element holds [translated, source] pairs, which are joined in order, so
		// [[["你好","hello"]]] gives result "你好" and source "hello".
		try{
			StringBuffer sb_from=new StringBuffer();
			StringBuffer sb_to=new StringBuffer();
			switch(getInt("api")){
				case 0:
					JSONObject json=new JSONObject(text);
					if(json.getInt("errorCode")==0){
						JSONArray ja=json.getJSONArray("translation");
						for(int i=0;i<ja.length();i++){
							sb_to.append(ja.getString(i));
							if(i!=ja.length()-1)
								sb_to.append("\n");
						}
						String from=json.getString("query");
						sb_from.append(from);
					}
					else
						toast(new TranslationHelper().error(json.getInt("errorCode")));
					if(json.has("basic")){
						StringBuffer sb_basic_explains=new StringBuffer();
						JSONObject basic=json.getJSONObject("basic");
						JSONArray explains=basic.getJSONArray("explains");
						for(int i=0;i<explains.length();i++){
							sb_basic_explains.append(explains.getString(i));
							if(i!=explains.length()-1)
								sb_basic_explains.append("\n");
						}
						if(!sb_basic_explains.toString().equals(sb_to.toString()))
							sb_to.append("\n\n"+sb_basic_explains);
					}
					break;
				case 1:
					JSONArray jaa=new JSONArray(text).getJSONArray(0);
					for(int i=0;i<jaa.length();i++){
						sb_to.append(jaa.getJSONArray(i).getString(0));
						sb_from.append(jaa.getJSONArray(i).getString(1));
					}
					break;
			}
			// The result is shown as is, and the source is trimmed for display but saved
			// untrimmed.
			tvResult.setText(sb_to.toString());
			tvInput.setText(sb_from.toString().trim());
			//clean
			if(getBoolean("cleanEt"))
				etMsg.setText("");
			//save
			getSharedPreferences("last",MODE_PRIVATE).edit()
				.putString("lastInput",sb_from.toString())
				.putString("lastResult",sb_to.toString())
				.commit();
			tvInput.setVisibility(View.VISIBLE);
			tvResult.setVisibility(View.VISIBLE);
			final LinearLayout llTv=(LinearLayout)findViewById(R.id.llTv);
			llTv.startAnimation(anim);
			if(getBoolean("isStatusbar")){
				tools.postNotification(sb_from.toString(),sb_to.toString(),sb_from.toString(),Notification.FLAG_AUTO_CANCEL);
			}
		} catch(JSONException e) {
			toast("解析异常 "+e);
		}
		// Runs after both success and JSONException, so every pb(true) set before getJSON is
		// matched.
		pb(false);
	}
	@Override
	protected void offlineData(String[] data) {
		// Expects data[0] to be the input and data[1] the result; the array needs at least two
		// entries.
		tvInput.setText(data[0]);
		tvResult.setText(data[1]);
		tvInput.setVisibility(View.VISIBLE);
		tvResult.setVisibility(View.VISIBLE);
		pb(false);
	}
	class EnVoiceSetupRunnable implements Runnable {
		private final JSONObject symbols;
		private final TextView tvVoice1;
		@Override
		public void run() {
			// Runs on a worker thread: it releases the previous British player, stores the new one
			// in enPlayer, sets its URL and binds tvVoice1 so that a click prepares and plays it.
			if(enPlayer!=null)
				enPlayer.release();
			final MediaPlayer mpEn=enPlayer=new MediaPlayer();
			mpEn.setOnCompletionListener(new EnVoiceDoneListener());
			try{
				mpEn.setDataSource(symbols.getString("ph_en_mp3"));
			}catch(Exception e){}
			tvVoice1.setOnClickListener(new EnVoicePlayClickListener(mpEn));
		}
		EnVoiceSetupRunnable(JSONObject symbols, TextView tvVoice1) {
			super();
			this.symbols = symbols;
			this.tvVoice1 = tvVoice1;
		}
		class EnVoiceDoneListener implements MediaPlayer.OnCompletionListener {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				audioFocus(false);
			}
		}
		class EnVoicePlayClickListener implements View.OnClickListener {
			private final MediaPlayer mpEn;
			@Override
			public void onClick(View v) {
				new Thread(new EnVoicePlayRunnable(mpEn)).start();
			}
			EnVoicePlayClickListener(MediaPlayer mpEn) {
				super();
				this.mpEn = mpEn;
			}
			class EnVoicePlayRunnable implements Runnable {
				private final MediaPlayer mpEn;
				@Override
				public void run() {
					//prepare
					try{
						mpEn.prepare();
					}catch(Exception e){}
					//音量过低时提示
					AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<=3){
						Message message=new Message();
						message.what=3;
						message.obj="音量较低 请调节您的音量";
						handler.sendMessage(message);
					}
					// Takes transient focus just before starting; EnVoiceDoneListener abandons it
					// when playback completes.
					audioFocus(true);
					mpEn.start();
				}
				EnVoicePlayRunnable(MediaPlayer mpEn) {
					super();
					this.mpEn = mpEn;
				}
			}
		}
	}
	class AlertOkListener implements AlertDialog.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog,int which) {
			dialog.dismiss();
		}
	}
	/**
	 * Booleans and the ping timestamp go to the "settings" preferences, while putString writes to
	 * "last". For example, "fontColor" and "userName" are therefore stored in "last". commit
	 * writes synchronously, so a value read right after a put already sees it.
	 */
	private void putBoolean(String key,boolean b) {
		getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean(key,b).commit();
	}
	private void putString(String key,String s) {
		getSharedPreferences("last",MODE_PRIVATE).edit().putString(key,s).commit();
	}
	private void putLong(String key,long l) {
		getSharedPreferences("settings",MODE_PRIVATE).edit().putLong(key,l).commit();
	}
	private long getLong(String key) {
		return getSharedPreferences("settings",MODE_PRIVATE).getLong(key,0);
	}
	/**
	 * Builds the message dialog from a custom layout so that the saved font colour can be applied
	 * to its text, then adds a confirm button that just dismisses it.
	 */
	private void alert(String msg) {
		AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
		LinearLayout dialog=(LinearLayout)getLayoutInflater().inflate(R.layout.dialog,null);
		TextView dialog_tv=(TextView)dialog.findViewById(R.id.tvDialogMsg);
		//dialog color
		String fontColor=getString("fontColor");
		if(!fontColor.equals("")){
			dialog_tv.setTextColor(Color.parseColor(fontColor));
		}
		dialog_tv.setText(msg);
		builder.setPositiveButton("确认",new AlertOkListener());
		builder.setView(dialog).show();
	}
}
