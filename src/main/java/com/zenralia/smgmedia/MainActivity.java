/*
 * Builds a test screen whose four buttons drive the static SmgMediaApi and SmgHttpApi helpers.
 * onCreate first initialises both helpers with the same SmgMedia folder under the app cache
 * directory and passes the asset manager to SmgMediaApi, then wires the buttons, so every click
 * runs after that setup. Button two hands the file name returned by StopRecorder straight to
 * StartPlay, and button three hands the OnUploadOk result to DoDownload. onDestroy calls
 * SmgHttpApi.Release before the superclass teardown.
 */
package com.zenralia.smgmedia;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.Elysium.Cinema.R;

import java.io.File;

public class MainActivity extends Activity {	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Only logs the external SD card path; the value is not kept.
        F.out("-------------------"+SdCardUtils.getExternalSDCardDirectory().getPath());
        // The list of matching .mp4 files is returned and discarded here.
        SmgImageApi.GetFiles("/storage/extSdCard/", ".mp4", true);

        File cacheDir = this.getApplicationContext().getCacheDir();
    	// SmgHttpApi below gets the same cache path, so both helpers work in one folder.
    	SmgMediaApi.InitWithPath(cacheDir.toString()+"/SmgMedia");
    	
    	// The media server's base (scheme, host, port) comes from the system property smgmedia.server.
    	String strServer = System.getProperty("smgmedia.server", "http://203.0.113.10:4538");
    	// Both URLs are made by appending to the server base, so a base ending in a slash gives a
    	// double slash in each URL.
    	SmgHttpApi.InitWithPath(strServer+"/media/media.php", strServer+"/media/uploads/", cacheDir.toString()+"/SmgMedia");
    	
        // Static field, so it outlives this Activity instance.
        SmgMediaApi.m_res = this.getAssets();    	
  
        {
        	Button	btn1 = this.findViewById(R.id.button1);
        	btn1.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View arg0) 
        		{
        			// Called with an empty string as its argument.
        			SmgMediaApi.StartRecorder("");
        		}
        	});
        }

        {
        	Button	btn2 = this.findViewById(R.id.button2);
        	btn2.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View arg0) 
        		{
        			System.out.println("========");
        			// The returned name goes to StartPlay unchecked, even if it is null or empty.
        			String		strFileName = SmgMediaApi.StopRecorder();
        			SmgMediaApi.StartPlay(strFileName);
        			
        		}
        	});
        }
        
        {
        	Button	btn3 = this.findViewById(R.id.button3);
        	btn3.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View arg0) 
        		{
        			// The name is logged, then passed to DoDownload unchanged.
        			String		strFileName = SmgHttpApi.OnUploadOk();
        			System.out.println("===OnUploadOk"+strFileName);

        			SmgHttpApi.DoDownload(strFileName);
        			
        		}
        	});
        }

        {
        	Button	btn4 = this.findViewById(R.id.button4);
        	btn4.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View arg0) 
        		{
        			// MainActivity.this is required because inside the anonymous listener plain
        			// this is the listener.
        			File filesDir = MainActivity.this.getApplicationContext().getFilesDir();
        			System.out.println("========**path:"+filesDir);
        			
        			// Only logs the playing state; nothing branches on it.
        			if (SmgMediaApi.IsPlay()) {
        				System.out.println("========Play");
        			}else {
        				System.out.println("========Stop");
        			}

        			// Passed as a bare file name with no directory.
        			String	strFilePath = "scenedefine.xml";
        			SmgMediaApi.getXmlContent2(strFilePath);
        			
        		}
        	});
        }
        
    }

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy so the helper is shut down while the Activity is still
		// valid.
		SmgHttpApi.Release();
		super.onDestroy();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu display.
        return true;
    }
    
	/**
	 * Routes voice-call audio to the speakerphone at maximum call volume.
	 */
	public void OpenSpeaker() {
		try {
			Context context = getApplicationContext();
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			// In-call mode is set before the speakerphone and volume calls.
			am.setMode(AudioManager.MODE_IN_CALL);
			am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			am.setSpeakerphoneOn(true);

			//设置音量  
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,  
			am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);   
		} catch (Exception e) {
			// Any exception, including a null AudioManager, is printed and swallowed, leaving the
			// audio settings partly changed.
			e.printStackTrace();
		}
    	
    }
}
