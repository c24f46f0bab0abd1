package small.fanyi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Tools{
	Context context;
	public Tools(Context context){
		this.context=context;
	}
	protected void postNotification(String s,String text,String ticker,int flags){
		Notification.Builder builder=new Notification.Builder(context);
		Class<?> mainClass;
		try{
			mainClass=Class.forName("small.fanyi.Main");
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
		Intent intent=new Intent(context, mainClass);
		PendingIntent pendingIntent=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(s);
		builder.setContentText(text);
		builder.setWhen(System.currentTimeMillis());
		builder.setTicker(ticker);
		builder.setOngoing(true);
		Notification notification=builder.build();
		notification.flags=flags;
		NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1,notification);
	}
}
