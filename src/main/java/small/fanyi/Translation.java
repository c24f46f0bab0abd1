/*
 * Activity that translates text it receives as processed text or shared text, and shows the input
 * next to the result. It inherits the fetch and the settings accessors from BaseTranslateActivity
 * and overrides its hooks: offlineData and parseJSON fill the two text views, while voice and pb
 * do nothing. The api setting chooses both the button label and how the response is parsed.
 */
package small.fanyi;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import small.card.BaseTranslateActivity;
import small.card.TranslationHelper;

public class Translation extends BaseTranslateActivity{
	private static Intent intent;
	private String msg;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translation);
		TextView btChooseApi2=(TextView)findViewById(R.id.btChooseApi2);
		switch(getInt("api")){
			case 0:
				btChooseApi2.setText("有道");
				break;
			case 1:
				btChooseApi2.setText("谷歌");
				break;
		}
		// A stored font color, when present, is applied to the api button and both text views.
		if(!getString("fontColor").equals("")){
			int color=Color.parseColor(getString("fontColor"));
			TextView tvInputMsg2=(TextView)findViewById(R.id.tvInputMsg2);
			TextView tvResult2=(TextView)findViewById(R.id.tvResult2);
			btChooseApi2.setTextColor(color);
			tvInputMsg2.setTextColor(color);
			tvResult2.setTextColor(color);
		}
		intent=getIntent();
		// Text-selection actions deliver the text in EXTRA_PROCESS_TEXT. Share actions use
		// EXTRA_TEXT as the fallback.
		msg=intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
		if(msg==null){
			msg=intent.getStringExtra(Intent.EXTRA_TEXT);
		}
		getJSON(msg);
	}
	/**
	 * The button toggles the stored api between 0 and 1, relabels itself, and translates the same
	 * text again with the other source.
	 */
	public void onClick(View v){
		switch(v.getId()){
			case R.id.btChooseApi2:
				TextView btChooseApi2 = (TextView) findViewById(R.id.btChooseApi2);
				switch (getInt("api")) {
						case 0:
							putInt("api", 1);
							btChooseApi2.setText("谷歌");
							break;
						case 1:
							putInt("api", 0);
							btChooseApi2.setText("有道");
					}
				getJSON(msg);
				break;
		}
	}
	@Override
	protected void offlineData(String res[]){
		setTvs(res[0],res[1]);
	}
	@Override
	protected void voice(String inputMsg){}
	@Override
	protected void parseJSON(String jsonChars){
		try{
			JSONObject json;
			JSONArray ja;
			StringBuffer result=new StringBuffer();
			String input="";
			switch(getInt("api")){
				case 0:
					json=new JSONObject(jsonChars);
					if(json.getInt("errorCode")==0){
						ja=json.getJSONArray("translation");
						for(int i=0;i<ja.length();i++){
							result.append(ja.getString(i)+"\n");
						}
						input=json.getString("query");
					}else{
						toast(new TranslationHelper().error(json.getInt("errorCode")));
					}break;
				case 1:
					ja=new JSONArray(jsonChars);
					JSONArray jo=ja.getJSONArray(0);
					for(int i=0;i<jo.length();i++){
						result.append(jo.getJSONArray(i).getString(0));
						input+=jo.getJSONArray(i).getString(1);
					}
					break;
			}
			// Runs even after a nonzero errorCode, so both views are cleared after the toast.
			setTvs(input,result.toString().trim());
		}catch(JSONException e){
			toast("解析异常  "+e);
		}
	}
	@Override
	protected void pb(boolean bl){}
	private void setTvs(String input,String result){
		TextView tvInputMsg2=(TextView)findViewById(R.id.tvInputMsg2);
		TextView tvResult2=(TextView)findViewById(R.id.tvResult2);
		tvInputMsg2.setText(input);
		tvResult2.setText(result);
	}
}
