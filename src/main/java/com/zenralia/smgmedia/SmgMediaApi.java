/*
 * Keeps one shared recorder and one shared player in static fields, so recording and playback
 * never run together, and builds dated file paths under a media directory. An init call sets and
 * creates that directory. Recording falls back to a default external-storage directory if none was
 * set. Start and stop calls return the caller's user data joined with directory and file name, as
 * the image helpers also do. A separate helper reads an asset as UTF-8 text through the static
 * asset manager.
 */
package com.zenralia.smgmedia;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class SmgMediaApi extends Activity {
	private static MediaRecorder mRecorder = null;
	private static MediaPlayer mPlayer = null;
	private static String m_strRecorderUserData = null;
	private static String m_strPlayerID = null;
	private static String m_strMediaPath = null;
	private static String m_strFileName = null;
	
	public static AssetManager m_res = null;
	
	/**
	 * 初始化录音的路径
	 * @param strMainPath  录音路径的根路径
	 * @return  总是返回true
	 */
	public static boolean InitWithPath(String strMainPath){
		// Appends Voice and a per-day folder, so a root R gives R/Voice/<yyyyMMdd>/; the trailing
		// separator lets a file name be appended directly.
		String strMediaPath = strMainPath+File.separator+"Voice"+File.separator+DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA))+File.separator;
		System.out.println("=================InitWithMediaPath:"+strMediaPath);
		return Init(strMediaPath);
	}
	
	public static boolean InitWithImagePath(String strMainPath){
		String strMediaPath = strMainPath+File.separator+"Download"+File.separator+DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA))+File.separator;
		System.out.println("=================InitWithMediaPath:"+strMediaPath);
		return Init(strMediaPath);
	}
	
	public static boolean Init(String strMediaPath){
		m_strMediaPath = strMediaPath;
		File path = new File(m_strMediaPath); 
		// A plain file at the path, or no entry at all, triggers mkdirs; its result is not
		// checked, so true is returned whatever happened.
		if (path.isFile() || !path.exists()){
			path.mkdirs();
		} 
		return true;
	}
	
	private static void _CheckInit() {
		// 未初始化时使用外部存储下的默认录音目录
		if (m_strMediaPath == null) {
			// Ends with a separator like the dated paths, so file names can be concatenated onto
			// it.
			m_strMediaPath = Environment.getExternalStorageDirectory()+File.separator+"SmgMedia"+File.separator+"Voice"+File.separator;
			Init(m_strMediaPath);
		}
		File path = new File(m_strMediaPath); 
		if (path.isFile() || !path.exists()){
			path.mkdirs();
		} 
	}
	
	public static void SetPlayerID(String strPlayerID){
		m_strPlayerID = strPlayerID;
	}
	
	public static String SaveImageUserData(String strUserData)
	{
		m_strRecorderUserData = strUserData;
		// Only names the PNG and returns user data plus full path; no file is created here.
		m_strFileName = "data_"+m_strPlayerID+DateFormat.format("_yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA))+".png";
		System.out.println("=================SaveImageUserData:"+m_strMediaPath+m_strFileName);
		return m_strRecorderUserData+m_strMediaPath+m_strFileName;
	}
	
	public static String StartRecorder(String strUserData){
		m_strRecorderUserData = strUserData;
		// Stops any playback and any earlier recording first, so at most one MediaRecorder or
		// MediaPlayer is live.
		StopPlay();
		StopRecorder();
		
		_CheckInit();
		m_strFileName = "data_"+m_strPlayerID+DateFormat.format("_yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA))+".mdb";
		System.out.println("=================StartRecorder:"+m_strMediaPath+m_strFileName);
		File file = new File(m_strMediaPath+m_strFileName);
	
		mRecorder = new MediaRecorder();
		// MediaRecorder needs source, then output format, then encoder and output file, all before
		// prepare; keep this order.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
     	mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
     	mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
     	mRecorder.setOutputFile(file.getAbsolutePath());
	    
     	try {
	    			file.createNewFile();
	    			mRecorder.prepare();
	    }catch (Exception ex){
	    	ex.printStackTrace();
	    	mRecorder.release();
	    	mRecorder = null;
	    	return "";
	    }
	    mRecorder.start();
		return m_strRecorderUserData+m_strMediaPath+m_strFileName;
	}
	
	public static String StopRecorder(){
		String strRet = "";
		if(mRecorder != null){
			// Stop and release are guarded separately, so release still runs when stop throws.
			try {
				mRecorder.stop();
			} catch (Exception e) {
				System.out.println("=============stop error====StopRecorder");
			}
			try {
				mRecorder.release();
			} catch (Exception e) {
				System.out.println("=============release error====StopRecorder");
			}
			
			mRecorder = null;
			// Returns the same string StartRecorder gave; the result is empty when no recording
			// was active.
			strRet = m_strRecorderUserData+m_strMediaPath+m_strFileName;
		}
		return strRet;
	}
	
	public static String GetImageUserData(){
		return m_strRecorderUserData+m_strMediaPath+m_strFileName;
	}
	
	public static boolean IsRecorder(){
		return (mRecorder!=null);
	}
	
	public static boolean StartPlay(String strPathName) {
		if(strPathName == null || strPathName.isEmpty())
			return false;
		StopPlay();
		// Playback is refused while recording, whereas StartRecorder stops playback itself.
		if(mRecorder!=null)
			return false;
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(strPathName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e){
			// mPlayer may still hold the failed player here; the next StopPlay releases it.
			return false;
		}
		return true;
	}

	public static boolean StopPlay() {
		try{
			if(mPlayer != null){
				try{
					mPlayer.stop();
				}catch (Exception e) {
					System.out.println("=============stop error====StopPlay");
				}
				try{
					mPlayer.release();
				}catch (Exception e) {
					System.out.println("=============release error====StopPlay");
				}
				
				mPlayer = null;
				// true means a player existed and was torn down; false means there was nothing to
				// stop.
				return true;
			}
		}catch (Exception e) {
		}
		return false;
	}
	
	public static boolean IsPlay() {
		if(mPlayer == null)
			return false;
		else
			return mPlayer.isPlaying();
	}
	
	public static String getXmlContent2(String strFilePath){
		String res = "";
		try{
			InputStream in = m_res.open(strFilePath);
			// The buffer is sized from available(), and the bytes are decoded as UTF-8; any
			// exception, including an unset m_res, yields the empty string.
			int length = in.available();
			byte []buffer = new byte[length];
			in.read(buffer);
			in.close();
			res = EncodingUtils.getString(buffer,"UTF-8");
		}
		catch (Exception e){
		}
		return res;
	}
}
