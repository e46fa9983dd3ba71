/*
 * Plays the video whose address arrives in the "url" extra, in a VideoView that starts as soon as
 * the activity is created, after first requesting a progress-bar window feature.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.VideoView;

public class VideoViewerActivity extends Activity {
	VideoView vv;
	Handler mHandler = new Handler();
	StringBuilder webcontent = new StringBuilder();
	String url;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		
		// requestFeature has to be called before setContentView, because Android rejects window
		// features requested after the content is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.video);
		setTitle("载入内容");
		
		Bundle bd=this.getIntent().getExtras();
		// The launching intent must carry extras holding a "url" string; the same string is also
		// written to the debug log.
		url=bd.getString("url");
		
		vv=(VideoView)findViewById(R.id.video_view);
		vv.setVideoURI(Uri.parse(url));
		vv.start();
		
		Log.d("CheckNewService", url);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			
		}
		else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			
		}
	}
}
