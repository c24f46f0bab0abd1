/*
 * Runs a draggable overlay window that shows a floating ball and a panel with translated clipboard
 * text. When the "huaci" setting is on, a clipboard listener sends each new clip to getJSON, which
 * either looks it up offline or starts TranslateRunnable on a worker thread. That thread posts the
 * raw response to MessageHandler, and parseJSON then writes the result to the panel or to a
 * notification. The isCopy flag, set by CopyRunnable, stops the service's own clipboard writes
 * from being translated again. All settings live in the "settings" preferences file.
 */
package small.fanyi;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import small.card.TranslationHelper;

public class FloatService extends Service{
	private View view;
	private ImageView ivFloatBall;
	private TextView tvHuaci;
	private WindowManager wm=null;
	private WindowManager.LayoutParams wmParams=null;
	private Tools tools;
	private Handler handler=new MessageHandler();
	private float x;
    private float y;
	private float mTouchStartX;
	private float mTouchStartY;
	private float StartX;
	private float StartY;
	private int state;
	private boolean isCopy;
	private ClipChangeListener clipListener=new ClipChangeListener();
	/**
	 * Sets up the overlay, then adds the clipboard listener and shows the ball according to the
	 * saved settings. createView must run before the touch and click paths, because they use wm
	 * and wmParams.
	 */
	@Override
	public void onCreate() {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate();
		tools=new Tools(this);
		// Inflated with no parent because the view is attached directly to the WindowManager in
		// createView.
		view=LayoutInflater.from(this).inflate(R.layout.floatwindow, null);
		tvHuaci=(TextView)view.findViewById(R.id.tvHuaci);
		TextView tvCopy=(TextView)view.findViewById(R.id.tvCopy);
		ivFloatBall=(ImageView)view.findViewById(R.id.ivFloatBall);
		tvCopy.setOnClickListener(new ClickListener());
        tvCopy.setOnLongClickListener(new LongClickListener());
		createView();
		if(getBoolean("huaci")){
			ClipboardManager myClipboard;
            myClipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            myClipboard.addPrimaryClipChangedListener(clipListener);
		}
		if(getBoolean("floatBall")){
			ivFloatBall.setAlpha(160);
			ivFloatBall.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Shows or hides the panel that holds the translation text and the copy button.
	 */
	private void setLlHuaciVisible(boolean visible){
		LinearLayout llHuaci=(LinearLayout)view.findViewById(R.id.llHuaci);
		if(visible){
			llHuaci.setVisibility(View.VISIBLE);
		}else{
			llHuaci.setVisibility(View.GONE);
		}
	}
	/**
	 * Adds the overlay through WindowManager, using the layout params held by the application
	 * object, and restores the last saved position.
	 */
	private void createView(){
        wm=(WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
        wmParams=((MyApplication)getApplication()).getMywmParams();
        wmParams.type=LayoutParams.TYPE_SYSTEM_ALERT; 
        wmParams.flags = LayoutParams.FLAG_ALT_FOCUSABLE_IM|LayoutParams.FLAG_NOT_FOCUSABLE; 
		// Not focusable, so key input stays with the app underneath. Not touch-modal, so touches
		// outside the window pass through to it.
		wmParams.flags=LayoutParams.FLAG_ALT_FOCUSABLE_IM|LayoutParams.FLAG_NOT_TOUCH_MODAL|LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity=Gravity.LEFT|Gravity.TOP;   //调整悬浮窗口至左上角
		wmParams.x=getX(); //以屏幕左上角为原点，设置x、y初始值
		wmParams.y=getY();
		wmParams.width=LayoutParams.WRAP_CONTENT;  //设置悬浮窗口长宽数据
		wmParams.height=LayoutParams.WRAP_CONTENT;
		wmParams.format=PixelFormat.RGBA_8888;
        // addView must come before any updateViewLayout call in updateView, which only moves a
        // view that is already attached.
        wm.addView(view, wmParams);
        view.setOnTouchListener(new TouchListener());
	}
	/**
	 * Called on ACTION_UP. It treats the gesture as a tap only if it ended within 15 px of where
	 * it started on both axes, so a drag never counts as a tap.
	 */
	public void click(){
		if(Math.abs(x-StartX)<15&&Math.abs(y-StartY)<15){
			LinearLayout llHuaci=(LinearLayout)view.findViewById(R.id.llHuaci);
			// When the panel is open, a tap closes it and puts the placeholder text back for the
			// next translation. When it is closed, a tap opens the main activity.
			if(llHuaci.getVisibility()==View.VISIBLE){
				setLlHuaciVisible(false);
				tvHuaci.setText("翻译中…");
			}else{
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// service context, not an activity.
				Intent intent=new Intent(getBaseContext(), Main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
			}
		}
	}
	/**
	 * Moves the overlay so its top-left corner sits at the given screen position.
	 */
	private void updateView(int x,int y){
		wmParams.x=x;
		wmParams.y=y;
		wm.updateViewLayout(view,wmParams);
	}
	/**
	 * The clipboard write runs on its own thread, so the 400 ms hold on isCopy does not block the
	 * main thread.
	 */
	private void copyToClipboard(String text){
		new Thread(new CopyRunnable(text)).start();
		toast("已复制");
	}
    class CopyRunnable implements Runnable {
		private final String text;
		CopyRunnable(String text) {
			this.text = text;
		}
		@Override
		public void run() {
			// keeps the clipboard listener from translating this write
			isCopy=true;
			ClipboardManager myClipboard;
            myClipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            myClipboard.setText(text);
			try {
				// While isCopy stays true for these 400 ms, the clipboard-change callback for this
				// write is ignored.
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}finally{
				isCopy=false;
			}
		}
	}
	@Override
	public void onStart(Intent intent,int startId){
		super.onStart(intent,startId);
		// Handles a tap on the status-bar notification from Tools.postNotification, which starts
		// this service with copyResult and the result text.
		if(intent!=null&&intent.getBooleanExtra("copyResult",false)){
			copyToClipboard(intent.getStringExtra("result"));
		}
	}
	/**
	 * Tapping the copy button copies whatever the panel currently shows.
	 */
	class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			copyToClipboard(tvHuaci.getText().toString());
		}
	}
	/**
	 * A long press turns clipboard translation off for good. If the floating ball is enabled, the
	 * service keeps running with only the listener removed and the panel hidden. Otherwise the
	 * service stops.
	 */
	class LongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			putBoolean("huaci",false);
			Intent intent=new Intent(getBaseContext(), FloatService.class);
			if(getBoolean("floatBall")){
				((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
				LinearLayout llHuaci=(LinearLayout)view.findViewById(R.id.llHuaci);
				llHuaci.setVisibility(View.GONE);
			}else{
				// Both settings are false by this point, so onDestroy will not restart the
				// service.
				stopService(intent);
			}
			toast("划词已关闭");
			return true;
		}
	}
	@Override
	public void onDestroy(){
		// Removes the overlay and the listener so neither outlives the service.
		wm.removeView(view);
		((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
		// The service restarts itself whenever either feature is still enabled.
		if(getBoolean("huaci")||getBoolean("floatBall")){
			startService(new Intent(FloatService.this, FloatService.class));
		}
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	/**
	 * Builds the text from the response format of the selected api. For api 0, entries are used
	 * only when errorCode is 0. For api 1, the dst of each trans_result item is used. Entries are
	 * joined with newlines, so ["a","b"] becomes "a\nb". On a nonzero errorCode a message is
	 * toasted and an empty result is still shown.
	 */
	private void parseJSON(String jsonChars){
		try{
			JSONObject json=new JSONObject(jsonChars);
			JSONArray jsonArray;
			StringBuffer result=new StringBuffer();
			switch(getInt("api")){
				case 0:
					if(json.getInt("errorCode")==0){
						jsonArray=json.getJSONArray("translation");
						for(int i=0;i<jsonArray.length();i++){
							result.append(jsonArray.getString(i));
							if(i!=jsonArray.length()-1){
								result.append("\n");
							}
						}
					}else{
						toast(new TranslationHelper().error(json.getInt("errorCode")));
					}break;
				case 1:
					jsonArray=json.getJSONArray("trans_result");
					for(int i=0;i<jsonArray.length();i++){
						result.append(jsonArray.getJSONObject(i).getString("dst"));
						if(i!=jsonArray.length()-1){
							result.append("\n");
						}
					}break;
			}
			// In status-bar mode the result goes to a notification whose tap copies it. Otherwise
			// it replaces the panel text.
			if(getBoolean("huaciStatusbar")){
				tools.postNotification("点击复制到剪贴板",result.toString(),result.toString(),Notification.FLAG_AUTO_CANCEL);
			}else{
				set(result.toString());
			}
		}catch(JSONException e){
			toast("解析异常  "+e);
        }
	}
	/**
	 * Created as a field during construction on the main thread, so its messages run there. what=1
	 * carries a raw response to parse, and what=2 carries an error text to toast.
	 */
	class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg){  
			switch(msg.what){  
				case 1:
					parseJSON((String)msg.obj);
					break;  
				case 2:
					toast((String)msg.obj);
					break;
			}  
		}  
	}
	/**
	 * Fetches a translation on a worker thread and never touches views. Its only output is a
	 * message sent to handler.
	 */
	class TranslateRunnable implements Runnable{
		private final String inputMsg;
		TranslateRunnable(String inputMsg) {
			this.inputMsg = inputMsg;
		}
		@Override
		public void run(){
			BufferedReader br=null;
			try{
				URL url=null;
				StringBuffer data=new StringBuffer();
				switch(getInt("api")){
					case 0:
						url=new URL("http://fanyi.youdao.com/openapi.do?type=data&doctype=json&version=1.1"+new TranslationHelper().youdao()+"&q="+URLEncoder.encode(inputMsg, "UTF-8"));
						break;
					case 1:
						url=new URL("http://203.0.113.1/translate.php?&q="+URLEncoder.encode(inputMsg, "UTF-8"));
						break;
				}
				// The 4-second timeout covers connecting only. Response lines are joined without
				// separators, which keeps the JSON text intact.
				URLConnection uc=url.openConnection();
				uc.setConnectTimeout(4000);
				br=new BufferedReader(new InputStreamReader(uc.getInputStream(),"UTF-8"));
				String s;
				while((s=br.readLine())!=null){
					data.append(s);
				}
				Message msg=new Message();
				msg.what=1;
				msg.obj=data.toString();
				handler.sendMessage(msg);
			}catch(IOException e){
				// Any I/O failure, including the timeout, becomes a what=2 message, which the
				// handler toasts.
				handler.sendMessage(handler.obtainMessage(2,"连接服务器失败"));
			}finally{
				if(br != null){
					try{
						br.close();
					}catch(IOException e){
					}
				}
			}
		}
	}
	/**
	 * Picks the translation path. Empty input gets a toast. With no active network, the offline
	 * lookup result res[1] is shown directly. An available network starts TranslateRunnable.
	 */
	private void getJSON(String str){
		if(str.isEmpty()){
			toast("什么都没输入呢");
		}else{
			ConnectivityManager cm= (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo=cm.getActiveNetworkInfo();
			if(networkInfo==null){
				tvHuaci.setText("翻译中…");
				String[] res=new TranslationHelper().queryFromDb(str, this);
				if(res!=null)
					tvHuaci.setText(res[1]);
			}else if(networkInfo.isAvailable()){
				new Thread(new TranslateRunnable(str)).start();
			}else{
				toast("网络不可用");
			}
		}
	}
	private void set(String s){
		tvHuaci.setText(s);
	}
	/**
	 * The flag argument is not used; the stored "api" value is always read, and it defaults to 0.
	 */
	private int getInt(String flag){
        return getSharedPreferences("settings",MODE_PRIVATE).getInt("api",0);
    } 
	private void putBoolean(String s,boolean b){
		getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean(s,b).commit();
	}
	private boolean getBoolean(String s){
		return getSharedPreferences("settings",MODE_PRIVATE).getBoolean(s,false);
	}
	/**
	 * putX, putY, getX and getY keep the overlay position between service restarts. Both
	 * coordinates default to 0, the top-left corner.
	 */
	private void putX(int x){
		getSharedPreferences("settings",MODE_PRIVATE).edit().putInt("lastX",x).commit();
	}
	private void putY(int y){
		getSharedPreferences("settings",MODE_PRIVATE).edit().putInt("lastY",y).commit();
	}
	private int getX(){
		return getSharedPreferences("settings",MODE_PRIVATE).getInt("lastX",0);
	}
	private int getY(){
		return getSharedPreferences("settings",MODE_PRIVATE).getInt("lastY",0);
	}
    private void toast(String s){
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }
    /**
     * Translates each new clip unless isCopy marks it as the service's own write. Empty text is
     * skipped. With "huaciOnly", only text with no CJK character is translated.
     */
    class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener{
	    @Override
	    public void onPrimaryClipChanged(){
	    	if(!isCopy){
	    		ClipboardManager myClipboard;
	            myClipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	            String output=myClipboard.getText().toString();
	            if(!output.equals("")){
					if(getBoolean("huaciOnly")){
						if(!isChinese(output)){
							getJSON(output);
							// The panel is only shown when the result will be shown in it and not
							// in a notification.
							if(!getBoolean("huaciStatusbar")){
								setLlHuaciVisible(true);
							}
						}
					}else{
						getJSON(output);
						if(!getBoolean("huaciStatusbar")){
							setLlHuaciVisible(true);
						}
					}
	            }
	    	}
	    }
	}
    /**
     * Drags the overlay with the finger. The finger's offset inside the view is kept for the whole
     * gesture.
     */
    class TouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View p1,MotionEvent event){
			x=event.getRawX();
            // Subtracting the status bar height moves raw screen coordinates into the overlay's
            // coordinate space.
            y=event.getRawY()-getStatusBarHeight();
            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                state = MotionEvent.ACTION_DOWN;
	                StartX = x;
	                StartY = y;
	                // Records where inside the view the finger landed, so the view keeps that spot
	                // under the finger while dragging.
	                mTouchStartX =event.getX();
	                mTouchStartY =event.getY();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                state = MotionEvent.ACTION_MOVE;
	                // For example, a raw x of 300 with a touch 40 px inside the view places the
	                // window at x = 260.
	                updateView((int)(x-mTouchStartX),(int)(y-mTouchStartY));
	                break;
	            case MotionEvent.ACTION_UP:
	                state = MotionEvent.ACTION_UP;
	                mTouchStartX = mTouchStartY = 0;
	                // The tap check runs before the position is saved. The final position is saved
	                // on every release, even after a tap.
	                click();
	                putX(wmParams.x);
	                putY(wmParams.y);
	                break;
	        }
	        return true;
		}
	}
	/**
	 * Looks up the system status_bar_height dimension. It returns 0 if the resource does not
	 * exist.
	 */
	private int getStatusBarHeight(){
		int resourceId=getResources().getIdentifier("status_bar_height","dimen","android");
		return resourceId>0?getResources().getDimensionPixelSize(resourceId):0;
	}
	/**
	 * Counts CJK ideographs, CJK symbols and punctuation, and half-width or full-width forms.
	 */
	private boolean isChinese(char c){
		Character.UnicodeBlock ub=Character.UnicodeBlock.of(c);
		if(ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
		||ub==Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
		||ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
		||ub==Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
		||ub==Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS){
			return true;
		}
		return false;
	}
	/**
	 * True if any single character qualifies, so "abc世" gives true. An empty string gives false.
	 */
	private boolean isChinese(String s) {
		char ch[]=s.toCharArray();
		for(int i=0;i<ch.length;i++){
			if(isChinese(ch[i])) {
				return true;
			}
		}
		return false;
	}
}
