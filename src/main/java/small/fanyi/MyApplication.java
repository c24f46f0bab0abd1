/*
 * Keeps one WindowManager.LayoutParams for the whole process and returns that same object to every
 * caller of getMywmParams.
 */
package small.fanyi;

import android.app.Application;
import android.view.WindowManager;

public class MyApplication extends Application{
	//悬浮窗服务每次创建时取用的同一份窗口参数
	private WindowManager.LayoutParams wmParams=new WindowManager.LayoutParams();
	public WindowManager.LayoutParams getMywmParams(){
		return wmParams;
	}
}
