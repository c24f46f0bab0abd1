/*
 * Helpers shared by the app's components, built around the Context passed in: posting a
 * notification, opening a URL in a viewer, showing an optional-part AlertDialog, and a blocking
 * HTTP GET. The notification's tap target depends on whether the context is FloatService.
 */
package small.fanyi;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Tools{
	Context context;
	public Tools(Context context){
		this.context=context;
	}
	/**
	 * Always uses notification id 1, so each call replaces the previous notification.
	 */
	public void postNotification(String title,String text,String ticker,int flags){
		Notification.Builder builder=new Notification.Builder(context);
		PendingIntent pendingIntent;
		// Inside FloatService, the tap starts that service with the text to copy, which its
		// onStart handles. From any other context, the tap opens Main.
		if(context instanceof FloatService){
			//点击后由悬浮窗服务复制结果
			Intent intent=new Intent(context,FloatService.class).putExtra("copyResult",true).putExtra("result",text);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras, so a tap copies the latest result.
			pendingIntent=PendingIntent.getService(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		}else{
			Intent intent=new Intent(context, Main.class);
			pendingIntent=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		}
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setWhen(System.currentTimeMillis());
		builder.setTicker(ticker);
		builder.setOngoing(true);
		Notification notification=builder.build();
		// Assigning here replaces every flag the builder set, including the ongoing flag from
		// setOngoing.
		notification.flags=flags;
		NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1,notification);
	}
	public void postUrl(String url){
		context.startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
	}
	/**
	 * An empty string leaves out the title, message or button it belongs to. Passing null for any
	 * of these strings makes equals throw.
	 */
	public void getDialog(View view,String title,String message,
						  String positive,DialogInterface.OnClickListener positiveListener,
						  String negative,DialogInterface.OnClickListener negativeListener,
						  String neutral,DialogInterface.OnClickListener neutralListener){
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		if(view!=null)
			builder.setView(view);
		if(!title.equals(""))
			builder.setTitle(title);
		if(!message.equals(""))
			builder.setMessage(message);
		if(!positive.equals(""))
			builder.setPositiveButton(positive,positiveListener);
		if(!negative.equals(""))
			builder.setNegativeButton(negative,negativeListener);
		if(!neutral.equals(""))
			builder.setNeutralButton(neutral,neutralListener);
		builder.show();
	}
	/**
	 * Blocks the calling thread, so callers must run it off the main thread. The request URL is
	 * url + "?" + param, and response lines are joined with no line breaks.
	 */
	public String sendGet(String url,String param) throws IOException{
		URLConnection connection=new URL(url+"?"+param).openConnection();
		connection.setConnectTimeout(4000);
		BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
		StringBuffer sb=new StringBuffer();
		String line;
		while((line=br.readLine())!=null){
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}
}
