package com.zenralia.smgmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class SmgImageApi extends Activity {
	
	/**
	 * Read only by getXmlContent2 and set from outside this class; while it is null the open call
	 * throws, the catch swallows it and the method returns an empty string.
	 */
	public static AssetManager m_res;

	/**
	 * Volatile so the worker thread sees the flag written by Release or InitThread from another
	 * thread.
	 */
	private static volatile boolean m_bAppEnd     = false;
	
	private static MediaRecorder  mRecorder = null;
	private static MediaPlayer    mPlayer   = null;
	/**
	 * Put into every generated file name; string concatenation turns an unset id into the text
	 * "null".
	 */
	private static String         m_strPlayerID;
	private static String         m_strFileName;
	private static String         m_strRecorderUserData;
	/**
	 * Always ends with a separator, because file names are appended to it directly with no
	 * separator between.
	 */
	private static String         m_strMediaPath;
	
	private static volatile Thread	m_GetLocalPicThread;
	
	/**
	 * Requests and finished paths each live in their own list, and every access to a list
	 * synchronizes on that list itself.
	 */
	private static LinkedList<String> m_GetLocalPicQueue = new LinkedList<String>();
	private static LinkedList<String> m_GetLocalPicReturnQueue = new LinkedList<String>();
	
	public static boolean InitWithPath(String strMainPath) {
		
		
		// A main path "/m" becomes "/m/Voice/<yyyyMMdd>/", so each calendar day gets its own
		// folder.
		String strMediaPath = strMainPath + File.separator + "Voice" + File.separator + DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA)) + File.separator;
		System.out.println("=================InitWithMediaPath:"+strMediaPath);
		
		return Init(strMediaPath);
	}
	
	public static boolean InitWithImagePath(String strMainPath) {
		
		
		// Same layout under "Download"; it overwrites the same m_strMediaPath, so whichever Init
		// ran last decides where recordings and image names point.
		String strMediaPath = strMainPath + File.separator + "Download" + File.separator + DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA)) + File.separator;
		System.out.println("=================InitWithMediaPath:"+strMediaPath);
		
		return Init(strMediaPath);
	}
	
	public static boolean Init(String strMediaPath) {
		m_strMediaPath = strMediaPath;
		
		File path = new File(m_strMediaPath);
		// The folder is created when missing or when a plain file sits at that path; the mkdirs
		// result is not checked and the method returns true regardless.
		if (path.isFile() || !path.exists()) {
			path.mkdirs();
		}
		
		
		return true;
	}
	
	/**
	 * Runs before every recording, so the folder is recreated even if it was deleted after Init.
	 */
	private static void _CheckInit()
	{
		if (m_strMediaPath == null) {
			String strMediaPath = Environment.getExternalStorageDirectory() + File.separator + "SmgMedia" + File.separator + "Voice" + File.separator;
			Init(strMediaPath);
		}
		
		File path = new File(m_strMediaPath);
		if (path.isFile() || !path.exists()) {
			path.mkdirs();
		}
	}
	
	public static void  TakePhoto(Activity root,String str,String strPath)
	{
		// Only starts the activity with "type" and "path" extras and returns at once; nothing
		// waits for a photo.
		Intent intent = new Intent(root, WebViewActivity.class);
		intent.putExtra("type",str);
		intent.putExtra("path",strPath);
		root.startActivity(intent);
		
		System.out.println("-----------------Java TakePhoto--end");
	}
	
	
	public static String GetApkVersion(Activity sActivity)
	{
		// Stays "0.0" when the package lookup throws NameNotFoundException.
		String strVer = "0.0";
		PackageManager pm = sActivity.getApplicationContext().getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo( sActivity.getApplicationContext().getPackageName(), 0);
			
			strVer     = pi.versionName;
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
        	System.out.println("met some error when get application info");
        }
		
		
		return strVer;
	}
	
	public static String GetApkPackageName(Activity sActivity)
	{
		// Falls back to the same "0.0" text as GetApkVersion when the lookup fails.
		String strPackageName = "0.0";
		PackageManager pm = sActivity.getApplicationContext().getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo( sActivity.getApplicationContext().getPackageName(), 0);
			
			strPackageName     = pi.packageName;
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
        	System.out.println("met some error when get application info");
        }
		
		
		return strPackageName;
	}
	
	public static boolean IsNetworkWIFI(Activity sActivity)
	{
		boolean bIsWIFI = false;
		ConnectivityManager cm = (ConnectivityManager) sActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		  NetworkInfo ni = cm.getActiveNetworkInfo();  
		  // True only when there is an active network, it is available and its type is Wi-Fi; no
		  // active network gives false.
		  if( ni != null && ni.isAvailable() && ni.getType() == ConnectivityManager.TYPE_WIFI)  
		  {
			  bIsWIFI = true;
		  }  
		
		return bIsWIFI;
	}

	public static void SetPlayerID(String strPlayerID)
	{
		m_strPlayerID = strPlayerID;
	}
	
	/**
	 * Only builds a .png name and stores the user data; no file is written and the folder is not
	 * checked. With user data "u", path "/m/" and id "7" the result is
	 * "u/m/data_7_<yyyyMMdd>_<HHmmss>.png".
	 */
	public static String SaveImageUserData(String strUserData)
	{
		m_strRecorderUserData = strUserData;
		
		
		m_strFileName = "data_" + m_strPlayerID + DateFormat.format("_yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
		System.out.println("=================SaveImageUserData:"+m_strMediaPath+m_strFileName);
		
		return m_strRecorderUserData + m_strMediaPath + m_strFileName;
	}
	
	
	public static String StartRecorder(String strUserData)
	{
		m_strRecorderUserData = strUserData;
		// Stopping playback and any earlier recording first keeps at most one MediaRecorder and
		// one MediaPlayer alive; the string StopRecorder returns is discarded here.
		StopPlay();
		StopRecorder();
		
		_CheckInit();
		
		m_strFileName = "data_" + m_strPlayerID + DateFormat.format("_yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".mdb";
		System.out.println("=================StartRecorder:"+m_strMediaPath+m_strFileName);
	
		File file = new File(m_strMediaPath + m_strFileName);
	
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, format, encoder, output file, then prepare and
		// start.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mRecorder.setOutputFile(file.getAbsolutePath());
		
		try {
			file.createNewFile();
			mRecorder.prepare();
		} catch (Exception e) {
		e.printStackTrace();
		// Releasing and nulling on failure lets IsRecorder report false and lets StartPlay work
		// again.
		mRecorder.release();
		mRecorder = null;
		return "";
		}
		
		mRecorder.start();
		// The result is user data, directory and file name joined with no separator, the same
		// string StopRecorder and GetImageUserData return; "" when the recorder cannot be prepared.
		return m_strRecorderUserData + m_strMediaPath + m_strFileName;
	}
		
	public static String StopRecorder()
	{
		if ( mRecorder != null ) { 
			// Stop and release have separate try blocks so a failing stop still releases the
			// recorder.
			try {
				mRecorder.stop();
			}
			catch(Exception e)
			{
				System.out.println("=============stop error====StopRecorder");
			}
			try {
				mRecorder.release();
			}
			catch(Exception e)
			{
				System.out.println("=============release error====StopRecorder");
			}
	
			mRecorder = null;
			// Returns the combined string only when a recording was active; otherwise "".
			return m_strRecorderUserData + m_strMediaPath + m_strFileName;
		}
		
		return "";
	}
	
	public static String GetImageUserData()
	{
		// Reflects whichever of SaveImageUserData or StartRecorder set the names last.
		return m_strRecorderUserData + m_strMediaPath + m_strFileName;
	}
	
	public static boolean IsRecorder()
	{
		return mRecorder != null;
	}
	
	public static boolean StartPlay(String strPathName)
	{
	
		boolean bResult = false;
		if ( strPathName != null && !strPathName.isEmpty() ) {			
			StopPlay();
			// Playback is refused while a recording is active; any error from the player is
			// swallowed and reported as false.
			if ( mRecorder == null ) {
				try {		    
					mPlayer = new MediaPlayer();
					mPlayer.setDataSource(strPathName);
					// Synchronous prepare, so the call blocks until the source is ready before
					// start.
					mPlayer.prepare();
					mPlayer.start(); 
					bResult = true;
				} catch (Exception e) {
				}	
			}
		}
		return bResult;
	}
	
	public static boolean StopPlay()
	{
		// True only when a player existed and was torn down.
		boolean bResult = false;
		try {
			if ( mPlayer != null ) {
				try {
					mPlayer.stop();
				}
				catch(Exception e)
				{
					System.out.println("=============stop error====StopPlay");
				}
				try {
					mPlayer.release();
				}
				catch(Exception e)
				{
					System.out.println("=============release error====StopPlay");
				}
				
				mPlayer = null;
				bResult = true;
			}
		} catch (Exception e) {
		}
		
		return bResult;
	}
	
	public static boolean IsPlay()
	{
		return mPlayer == null ? false : mPlayer.isPlaying();
	}
	
	public static String getXmlContent2(String strFilePath) {  
		
        String strContent = "";
        try {  
            //通过管理器打开文件并读取  
            InputStream is = m_res.open(strFilePath);  
            // The buffer is sized from available() and filled with a single read, then decoded as
            // UTF-8.
            int len = is.available();  
            byte[] buffer = new byte[len];  
            is.read(buffer);  
            is.close();  
            strContent = EncodingUtils.getString(buffer, "UTF-8");  
  
        } catch (Exception e) {  
  
        } 
        return strContent;
    }  

	
	/**
	 * Filled by GetFiles and cleared at the start of each GetLocalMovieInfo call.
	 */
	private static LinkedList<String> lstLocalMovieFile = new LinkedList<String>();
	public static String GetLocalMovieInfo()
	{
		lstLocalMovieFile.clear();
		
		GetFiles(Environment.getExternalStorageDirectory()+"/", ".mp4", true);
		
		if ( SdCardUtils.getSecondExterPath() != null )
			GetFiles(SdCardUtils.getSecondExterPath(), ".mp4", true);
		
		if ( !lstLocalMovieFile.isEmpty() ) {
			String strLocalMovieInfo = "";
			for( int i=0; i<lstLocalMovieFile.size(); i++ ) {
				strLocalMovieInfo += ConvertToUnityUrl(lstLocalMovieFile.get(i)) + "|";
			}
			
			return strLocalMovieInfo;
		}
		
		return "";
	}
	
    /**
     * Results go into lstLocalMovieFile, not a return value. Folders whose path contains "/." are
     * skipped. With IsIterative false the loop ends at the first plain file met, matched or not.
     */
    public static void GetFiles(String Path, String Extension, boolean IsIterative)  //搜索目录，扩展名，是否进入子文件夹
    { 
            File[] files=new File(Path).listFiles();
            if ( files == null )
            	return;
           
            for(int i=0; i<files.length; i++)
            { 
                    File f=files[i];
                    if(f.isFile())
                    { 
                        // Compares the last Extension.length() characters exactly, so the match is
                        // case-sensitive.
                        if(f.getPath().substring(f.getPath().length() - Extension.length()).equals(Extension))  //判断扩展名
                        { 
                        	lstLocalMovieFile.add(f.getPath());	
                        }

                        if(!IsIterative)
                            break;
                    }
                    else if (f.isDirectory() && f.getPath().indexOf("/.") == -1)
                        GetFiles(f.getPath(), Extension, IsIterative);
            }	
        
    }
	
    private static String ConvertToUnityUrl(String filePath)
    {
    	return "file://"+filePath;
    }
    
    private static String ConvertUnityToAndroidPath(String strUrl)
    {
    	return strUrl.substring(7);
    }
    
    public static boolean GetLocalMoviePic(String strPath,String strMovieUrl)
    {
    	if ( strPath != null && !strPath.isEmpty() && strMovieUrl != null && !strMovieUrl.isEmpty() ) {
			synchronized (m_GetLocalPicQueue) {
				// The trailing comma lets the worker split at the first comma and the last one, so
				// the movie path may contain commas but the picture path may not. True means only
				// that the request was queued.
				m_GetLocalPicQueue.add( strPath + "," + ConvertUnityToAndroidPath(strMovieUrl) + "," );
				F.out("====LGTest====J1获取本地电影截图错误,path="+strPath+","+ConvertUnityToAndroidPath(strMovieUrl)+",");
			}
			return true;
		}
    	
    	return false;
    }
	
	private static Bitmap CreateVideoThumbnail(String FilePath) {// 这是一个创建视频缩略图的函数
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(FilePath);
            // Takes the frame at time 0, then shrinks it with comp.
            bitmap = retriever.getFrameAtTime(0);
            bitmap = comp(bitmap);
        } catch (Exception e) {
        	F.out("====LGTest====J4获取本地电影截图错误,path="+FilePath);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }
	
	/**
	 * Re-encodes as JPEG at quality 100, and at 50 when the bytes exceed 1024 KB. It then reads
	 * only the bounds and picks a sample size. A 1920x1080 frame gives 1920/90 = 21; a 1080x1920
	 * frame gives 1920/160 = 12; a square frame matches neither branch and keeps 1. RGB_565 is
	 * used for the final decode.
	 */
	private static Bitmap comp(Bitmap image) {   
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();   
	    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);   
	    if( baos.toByteArray().length / 1024>1024) {//判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出   
	        baos.reset();//重置baos即清空baos   
	        image.compress(Bitmap.CompressFormat.JPEG, 50, baos);//这里压缩50%，把压缩后的数据存放到baos中   
	    }   
	    ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray()); 
	    
	    BitmapFactory.Options newOpts = new BitmapFactory.Options();   
	    //开始读入图片，此时把options.inJustDecodeBounds 设回true了   
	    newOpts.inJustDecodeBounds = true;   
	    Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);   
	    newOpts.inJustDecodeBounds = false;   
	    int w = newOpts.outWidth;   
	    int h = newOpts.outHeight;   
	    float hh = 160f;//这里设置高度为160f   
	    float ww = 90f;//这里设置宽度为90f   
	    //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可   
	    int be = 1;//be=1表示不缩放   
	    if( w>h && w>ww ) {//如果宽度大的话根据宽度固定大小缩放   
	        be = (int) (newOpts.outWidth / ww);   
	    } else if( w<h && h>hh ) {//如果高度高的话根据高度固定大小缩放   
	        be = (int) (newOpts.outHeight / hh);   
	    }   
	    if( be<=0 ) {   
	        be = 1;   
	    }   
	    newOpts.inSampleSize = be;//设置缩放比例   
	    newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
	    
	    //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了   
	    isBm = new ByteArrayInputStream(baos.toByteArray());   
	    bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);   
	    return bitmap;
	}
	
	public static boolean InitThread()
	{
		
		// Clearing the flag lets the worker be restarted after Release.
		m_bAppEnd = false;
		// Polls the queue every 100 ms until Release sets m_bAppEnd or another InitThread replaces
		// it. The thread then ends after its current sleep and batch.
		m_GetLocalPicThread = new Thread() {
			public void run() {
				while ( !m_bAppEnd && m_GetLocalPicThread == this ) {// our exit flag
					try {
						sleep(100);// sleep "zzz..."
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					SmgImageApi.RunGetLocalPicBackGround();
				}
			}
		};
		// Each call makes a new thread; the previous one exits because it is no longer
		// m_GetLocalPicThread.
		m_GetLocalPicThread.setPriority(Thread.MAX_PRIORITY);
		m_GetLocalPicThread.start();
		
		return true;
	}
	
	public static void Release()
	{
		m_bAppEnd = true;
	}
    /**
     * Copies and clears the request queue under its lock, then decodes without holding it, so
     * GetLocalMoviePic is not blocked during slow thumbnail work.
     */
    private static void RunGetLocalPicBackGround()
    {
    	LinkedList<String> tmpGetLocalPicQueue = new LinkedList<String>();
		synchronized (m_GetLocalPicQueue) {
			if ( !m_GetLocalPicQueue.isEmpty() ) {
				tmpGetLocalPicQueue.addAll(m_GetLocalPicQueue);
			}
			m_GetLocalPicQueue.clear();
		}
		
		if ( !tmpGetLocalPicQueue.isEmpty() ) {
			LinkedList<String> tmpGetLocalPicReturnQueue = new LinkedList<String>();
			Iterator<String> it = tmpGetLocalPicQueue.iterator();
			while ( it.hasNext() ) {
				String strData = it.next();
				
				// each entry is "<picture path>,<movie path>,"
				int nPos = strData.indexOf(",");
				// Entries without the expected commas are dropped without any result.
				if ( nPos >= 0 ) {
					String strPath = strData.substring(0, nPos);
					strData = strData.substring(nPos+1);
					F.out("====LGTest====J2获取本地电影截图错误,path="+strPath);
					nPos = strData.lastIndexOf(",");
					if ( nPos >= 0 ) {
						String strMoviePath = strData.substring(0, nPos);
						F.out("====LGTest====J3获取本地电影截图错误,path="+strMoviePath);
						try {
							
							File f = new File(strPath);
							if (!f.getParentFile().exists()) {
								f.getParentFile().mkdirs();
							}
							FileOutputStream fos = new FileOutputStream(f);
							try {
								Bitmap coverBitmap = SmgImageApi.CreateVideoThumbnail(strMoviePath);
								coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							} finally {
								// Closing in finally keeps the stream from staying open when the
								// thumbnail or compress throws.
								fos.close();
							}
						}
						catch(Exception e)
						{
							F.out("====LGTest====J5保存文件错误,path="+strPath);
						}
						
						// Added whether or not writing succeeded, so a returned path does not
						// prove a thumbnail was saved.
						tmpGetLocalPicReturnQueue.add(strPath);
						
					}
				}
			}
			
			synchronized( m_GetLocalPicReturnQueue ) {
				// The batch's results are published together in a single locked step.
				SmgImageApi.m_GetLocalPicReturnQueue.addAll(tmpGetLocalPicReturnQueue);
			}
		}
    }

    public static String OnGetLocalPicOk()
    {
    	String strReturn = "";
    	synchronized (m_GetLocalPicReturnQueue) {
    		if ( !m_GetLocalPicReturnQueue.isEmpty() ) {
    			// Pops the oldest finished path, one per call; returns "" when nothing is ready,
    			// so callers poll.
    			strReturn =  m_GetLocalPicReturnQueue.remove();
    			F.out("====LGTest====J5保存文件错误,path="+strReturn);
    		}
    	}
    	
    	return strReturn;
    }
}
