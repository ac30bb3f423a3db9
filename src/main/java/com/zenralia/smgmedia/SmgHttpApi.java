/*
 * Moves files between the device and an HTTP server on two background worker threads, which
 * callers reach only through four string queues. Init stores the upload URL, the download base URL
 * and the local download folder, creates that folder and starts both workers; queued requests are
 * not processed until it has run. DoUpload and DoDownload append comma-separated request strings,
 * and each worker wakes every 100 ms, drains its request queue under lock, parses each entry with
 * _GetMediaUserData, performs the HTTP call and appends one result string per request to its
 * return queue. Callers poll OnUploadOk or OnDownloadOk (or the Image variants, which read the
 * same queues) to take results one at a time, and Release sets the shared end flag that stops the
 * loops.
 */
package com.zenralia.smgmedia;

import android.os.Environment;
import android.text.format.DateFormat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SmgHttpApi 
{
	/**
	 * Shared stop flag read by both worker loops; Release sets it, and Init clears it so the class
	 * can be restarted.
	 */
	private static volatile boolean m_bAppEnd = false;		
	/**
	 * Each worker compares itself with this field on every pass, so a later Init that stores a new
	 * thread here makes the older worker leave its loop.
	 */
	private static volatile Thread mUploadThread;//上传后台线程
	private static volatile Thread mDownloadThread;//下载后台线程
	/**
	 * Each of the four queues is a plain LinkedList and is only touched inside a synchronized
	 * block on that same queue.
	 */
	private static LinkedList<String> m_UploadQueue = new LinkedList<String>();//待上传队列
	/**
	 * Gets exactly one entry per processed request, in request order, with "" standing for a
	 * malformed or failed request.
	 */
	private static LinkedList<String> m_UploadReturnQueue = new LinkedList<String>();//上传完成返回队列
	private static LinkedList<String> m_DownloadQueue = new LinkedList<String>();//待下载队列
	private static LinkedList<String> m_DownloadReturnQueue = new LinkedList<String>();//下载完成返回队列
	private static String m_strUploadURL;//上传Url
	/**
	 * Prefix placed in front of the server's upload reply to form the result path.
	 */
	private static String m_strDownloadURLPath;//下载urlPath
	/**
	 * File names are appended directly, so this must end with a separator.
	 */
	private static String m_strDownloadPath;//下载本地目录
		
	// strUserData格式:类型id,p1,p2,p3,strPath
	private static boolean _GetMediaUserData(String strUserData, SmgMediaUserData sData)
	{
		// Only the first four commas split fields: "img,1,2,3,/a/b,c.png" gives type img, params
		// 1, 2, 3 and path "/a/b,c.png", while "a,b,c" returns false.
		if(strUserData == null || strUserData.isEmpty()) return false;
		
		//截取p
		int nPos = strUserData.indexOf(",");
		// On a false return, fields assigned before the failure stay overwritten in sData; the
		// callers ignore sData in that case.
		if(nPos < 0 ) return false;
		sData.strType = strUserData.substring(0,nPos);
		strUserData = strUserData.substring(nPos + 1);//去除已截取部分
		
		nPos = strUserData.indexOf(",");
		if(nPos < 0 ) return false;
		sData.strPara1 = strUserData.substring(0,nPos);
		strUserData = strUserData.substring(nPos + 1);
		
		nPos = strUserData.indexOf(",");
		if(nPos < 0 ) return false;
		sData.strPara2 = strUserData.substring(0,nPos);
		strUserData = strUserData.substring(nPos + 1);
		
		nPos = strUserData.indexOf(",");
		if(nPos < 0 ) return false;
		sData.strPara3 = strUserData.substring(0,nPos);
		
	    //strPath为剩余的全部内容
		sData.strPath = strUserData.substring(nPos+1);
		System.out.println("=================java_GetMediaUserData"+sData.strType+sData.strPara1+sData.strPara2+sData.strPara3+sData.strPath);
		return true;
		
	}
		
	/////////////////////////////////////////初始化////////////////////////////////////////////////
	// 初始化-strMainPath为根目录，里面会生成Download/日期子目录,之后下载文件保存到该下载目录
	public static boolean InitWithPath(String strUploadURL,String strDownloadURLPath,String strMainPath)
	{
		//使用日历类，结合DateFormat拼装文件路径
		// The yyyyMMdd folder is fixed when this runs, not per download. The trailing separator is
		// needed because file names are appended directly.
		String strDownloadPath = strMainPath + File.separator +"Download"+File.separator + DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA))+File.separator;
		System.out.println("=================InitWithDownPath:"+strDownloadPath);	
		// Delegates to Init, so this also starts both worker threads; strMainPath "/m" gives
		// "/m/Download/<yyyyMMdd>/".
		return SmgHttpApi.Init(strUploadURL,strDownloadURLPath,strDownloadPath);
	}
	
	//获取根目录
	public static String GetValidRootPath(String strPackageName,String strRootName)
	{
		//依次尝试各候选目录
		String strPath = "/mnt/sdcard/Android/data/" + strPackageName + "/cache/" + strRootName;
		// Candidates are tried in order and the first in which a file can be created wins; every
		// candidate tested gets its directories created, even one that is then rejected.
		if(_IsValidPath(strPath)) return strPath;
		strPath = "/data/data/" + strPackageName + "/cache/" + strRootName;
		if(_IsValidPath(strPath)) return strPath;
		strPath = "/mnt/sdcard/Android/data/" + strPackageName + "/files/" + strRootName;
		if(_IsValidPath(strPath)) return strPath;	
		strPath = "/data/data/" + strPackageName + "/files/" + strRootName;
		if(_IsValidPath(strPath)) return strPath;
		
		//尝试外部存储目录
        strPath = Environment.getExternalStorageDirectory()+ "/" + strPackageName + "/" + strRootName;
        if(_IsValidPath(strPath)) return strPath;
	
		// This text is returned instead of null when no candidate is writable, so callers must
		// compare against it.
		strPath = "Bad Root Path!";
		return strPath;
	}
	// 路径是否有效
	private static boolean _IsValidPath(String strPath) 
	{
		File file = new File(strPath);
		boolean bRt = false;
		// 目录不存在时创建目录
		if( file.isFile()||!file.exists()) file.mkdirs();
		File tmpfile = new File((strPath +"/tmp.tmp"));
		try 
		{
				// Writability is probed by creating and deleting tmp.tmp; a leftover probe is
				// removed first so createNewFile does not fail merely because the file exists.
				if (tmpfile.exists()) tmpfile.delete();
				bRt = tmpfile.createNewFile();
				if (bRt)  tmpfile.delete();	
		} 
		catch (Exception e) {e.printStackTrace();}	
		
		if(bRt) System.out.println("=================ValidPath:" + strPath); 
		else System.out.println("=================xxxxInvalidPath:" + strPath);
		
		// Any exception during the probe leaves bRt false, so the path counts as invalid.
		return(bRt);
	}
	// 初始化，必须先调用
	public static boolean Init(String strUploadURL,String strDownloadURLPath,String strDownloadPath) 
	{
		//首先保存参数
		m_strUploadURL = strUploadURL;//上传url
		m_strDownloadURLPath = strDownloadURLPath;//下载url
		m_strDownloadPath = strDownloadPath;//下载本地目录		
		// Resetting the flag lets Init run again after Release. Each call starts two new threads,
		// and the workers of an earlier call stop once they see they were replaced.
		m_bAppEnd = false;// 应用没有结束
		
		//创建本地下载目标目录
		File DownloadPathFile = new File(strDownloadPath);
		// 是文件或者不存在时,则创建目录
		if (DownloadPathFile.isFile() || !DownloadPathFile.exists()) DownloadPathFile.mkdirs();
		
		// 创建上传线程
		mUploadThread = new Thread() {
					// Polls every 100 ms until m_bAppEnd is set or another Init replaces it. Both
					// are checked only after the sleep and the batch finish.
					@Override
					public void run() {
						// 主循环
						while (m_bAppEnd == false && mUploadThread == this) 
						{
							// 线程sleep
							try { sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
							// 运行后台
							RunUploadBackGround();
						}
					}
				};
		mUploadThread.setPriority(Thread.MAX_PRIORITY);
		// The fields above are assigned before start, so the new worker sees the URLs and download
		// folder.
		mUploadThread.start();
		
		// 创建下载线程
		mDownloadThread = new Thread() {
					@Override
					public void run() {
						// 主循环
						while (m_bAppEnd == false && mDownloadThread == this) {
							// 线程sleep
							try {
								// The download worker uses the same loop as the upload worker: it
								// stops once the flag is set or Init has replaced it.
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 运行后台
							RunDownloadBackGround();
						}
					}
				};
		mDownloadThread.setPriority(Thread.MAX_PRIORITY);
		mDownloadThread.start();
		// Returns true whatever mkdirs did; a folder that could not be created only shows up later
		// as failed downloads.
		return true;
	}

	///////////////////////////////////////释放////////////////////////////////////////////////////
	public static void Release()
	{
		// 设置应用结束
		m_bAppEnd = true;
		// Interrupting cuts the upload worker's sleep short; the exception is caught, one more
		// batch still runs, and then the flag ends the loop. The download worker is not
		// interrupted and exits after its current sleep and batch.
		if (mUploadThread != null) {
			mUploadThread.interrupt();
		}
	}
	
	
	/////////////////////////////////////////上传////////////////////////////////////////////////

	////放入上传队列，等待后台线程队列接收处理
	public static boolean DoUpload(String strPath)
	{
		// The string is later parsed as "type,p1,p2,p3,path", but it is not checked here, so a
		// malformed entry returns true and later yields an empty result.
		if(strPath==null || strPath.isEmpty()) return false;
		synchronized(m_UploadQueue)
		{
			m_UploadQueue.add(strPath);
		}
		return true;		
	}
	
	
	// 返回值格式为：类型id,p1,p2,p3,strPath 
	// 如果有上传完成的结果，则返回该格式字符串，没有则返回空字符串""
	public static String OnUploadOk()
	{
		// An empty return means either that nothing is pending or that a request failed, since
		// failed requests also queue "".
		String strReturn = "";		
		synchronized(m_UploadReturnQueue)
		{
			if(!m_UploadReturnQueue.isEmpty())//从队列removestring
			{
				strReturn = m_UploadReturnQueue.remove();
			}
			return strReturn;
		}
	}
	
	/**
	 * Takes from the same queue as OnUploadOk, so each result goes to whichever of the two is
	 * called first.
	 */
	public static String OnImageUploadOk()
	{
		String strReturn = "";		
		synchronized(m_UploadReturnQueue)
		{
			if(!m_UploadReturnQueue.isEmpty())//从队列removestring
			{
				strReturn = m_UploadReturnQueue.remove();
			}
			return strReturn;
		}
	}
		
	// 上传后台线程
	private static void RunUploadBackGround()
	{	
		// The pending requests are copied and cleared under the lock, so DoUpload is not blocked
		// while uploads run.
		LinkedList<String> tmpUploadQueue = new LinkedList<String>();
		synchronized(m_UploadQueue)//上传队列被占用
		{
			// 有需要处理的需求
			if(!m_UploadQueue.isEmpty()) tmpUploadQueue.addAll(m_UploadQueue);	
			m_UploadQueue.clear();		
		}	

		//有需要处理的数据
		if (!tmpUploadQueue.isEmpty()) 
		{
			// Results are gathered locally and published only after the whole batch, so one slow
			// upload delays every result in its batch.
			LinkedList<String> tmpUploadReturnQueue = new LinkedList<String>(); 	
			// One instance is reused for every entry; each successful parse overwrites all five
			// fields.
			SmgMediaUserData sData = new SmgMediaUserData();//数据结构
			//遍历队列进行处理
			Iterator<String> it = tmpUploadQueue.iterator();

			while (it.hasNext())
			{
				
				String strReturn = "";
				String strUserData = it.next();//匹配数据
				//g根据数据更新sdata，格式不对时返回空结果
				if(!_GetMediaUserData(strUserData,sData))
				{
					// Adding "" keeps one result per request, so callers can match results to
					// requests by order.
					tmpUploadReturnQueue.add(strReturn);
					continue;
				}
				//格式为类型id,p1,p2,p3,strPath
				// 上传文件，成功返回服务器返回的路径，失败返回空
				String strURLPathSub = _Upload(sData.strPath);
				// An empty reply body from a 200 response is treated the same as a failed upload.
				if(!strURLPathSub.isEmpty())
				{
					// Path "/sd/a/x.jpg" gives "x.jpg"; a path with no slash is used whole.
					int nPos = sData.strPath.lastIndexOf("/");//lastindexof 返回的是下标值
					String strFileName ;
					if (nPos >= 0)
					{
						//取路径里的文件名，存入队列
						strFileName = sData.strPath.substring(nPos + 1);
					}
					else
					{
						strFileName = sData.strPath;
					}
					// With download prefix "B", server reply "up/" and file "x.jpg", the last
					// field becomes "Bup/x.jpg".
					strReturn = sData.strType + "," + sData.strPara1 + "," + sData.strPara2+ "," + sData.strPara3+ ","+m_strDownloadURLPath+strURLPathSub+strFileName;
				}
				else
				{
					System.out.println("===========_Upload failed"+sData.strPath);
				}
				
				//返回值格式为：类型id,p1,p2,p3,strPath
				tmpUploadReturnQueue.add(strReturn);		
			}
			synchronized(m_UploadReturnQueue)//这里将临时队列拷贝
			{
				m_UploadReturnQueue.addAll(tmpUploadReturnQueue);
			}
		}
	}//end 上传处理线程
		
	// ////////////////////////////////////处理上传主方法－上传/////////////////////////////////////////////////////////////
	private static String inStream2String(InputStream is)
	{
		//将输入流转化为String数据
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads in 1024-byte chunks until read returns -1, then decodes the bytes with the
		// platform default charset.
		byte[] buf = new byte[1024];
		int len;
		try
		{
			//循环读取流数据
			while ((len = is.read(buf)) != -1)
			{
				//保存到ByteArrayOutputStream
				baos.write(buf, 0, len);
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			// Bytes already read are discarded, so a read error counts as a failed upload.
			return "";
		}
		//返回字符串
		return new String(baos.toByteArray());
	}
	private static String _Upload(String strPath) 
	{
			//根据路径构建上传的文件,Filebody内转到multipartentity内
			File file = new File(strPath);		
			// The FileBody is built before the try block; errors from a missing or unreadable file
			// surface during execute as an IOException.
			FileBody fileBody = new FileBody(file);
			
			// A new client is made for each upload and shut down in the finally block below.
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(m_strUploadURL);

	     try 
	     	{
	    	 	//包装上传的文件实体        
		    	 MultipartEntity multipartEntity = new MultipartEntity(); 
		    	 //添加上传文件
		    	 multipartEntity.addPart("file", fileBody);        
		    	 // The server receives the file as the multipart part named "file".
		    	 post.setEntity(multipartEntity);
			        		
			        //发送请求
			        HttpResponse response = client.execute(post);
			        
			        //请求成功
			        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			        {
			        	//获得返回内容
			        	HttpEntity httpEntity = response.getEntity();
			        	//转换为输入流
			        	InputStream is = httpEntity.getContent();			        	
			        	
			            // The reply body is returned verbatim, including any whitespace, and
			            // becomes part of the result path.
			            return inStream2String(is);
			        }
	    	} 
	     	catch (ClientProtocolException e) 
	     	{
	     		e.printStackTrace();
	    	} 
	     	catch (IOException e) 
	     	{
	     		e.printStackTrace();
	    	}
	     	finally
	     	{
	     		client.getConnectionManager().shutdown();
	     	}
	        // Reached for any non-200 status and for caught exceptions, both of which mean
	        // failure.
	        return ""; 
		}
	////////////////////////////////////////////下载//////////////////////////////////////////////////////////////////////////////////
	//放入下载队列，等待后台线程队列接收处理
	public static boolean DoDownload(String strURL)
	{
		// As with DoUpload, the string must be "type,p1,p2,p3,url" and is only parsed by the
		// worker.
		if(strURL==null || strURL.isEmpty()) return false;
		synchronized(m_DownloadQueue)
		{
			m_DownloadQueue.add(strURL);
		}
		return true;		
	}
	
	
	// 返回值格式为：类型id,p1,p2,p3,strPath 
	// 如果有下载完成的结果，则返回该格式字符串，没有则返回空字符串""
	//取出后将该结果从队列中删除
	public static String OnDownloadOk()
	{
		String strReturn = "";		
		synchronized(m_DownloadReturnQueue)
		{
			if(!m_DownloadReturnQueue.isEmpty())
			{
				strReturn = m_DownloadReturnQueue.remove();
			}
			return strReturn;
		}
	}
	
	/**
	 * Shares the download result queue with OnDownloadOk, so each result is delivered only once
	 * across both.
	 */
	public static String OnImageDownloadOk()
	{
		String strReturn = "";		
		synchronized(m_DownloadReturnQueue)
		{
			if(!m_DownloadReturnQueue.isEmpty())
			{
				strReturn = m_DownloadReturnQueue.remove();
				
				System.out.println("-------------------OnImageDownloadOk--"+strReturn);
			}
			return strReturn;
		}
	}
	
	// 下载后台线程
		private static void RunDownloadBackGround()
		{	
			// Uses the same copy-and-clear handoff and batch publication as the upload worker.
			LinkedList<String> tmpDownloadQueue = new LinkedList<String>();
			synchronized(m_DownloadQueue)
			{
				// 有需要处理的需求
				if(!m_DownloadQueue.isEmpty()) tmpDownloadQueue.addAll(m_DownloadQueue);	
				m_DownloadQueue.clear();		
			}	
			//有需要处理的数据
			if (!tmpDownloadQueue.isEmpty()) 
			{
				LinkedList<String> tmpDownloadReturnQueue = new LinkedList<String>(); 	
				SmgMediaUserData sData = new SmgMediaUserData();//数据结构
				//遍历队列进行处理
				Iterator<String> it = tmpDownloadQueue.iterator();
				while (it.hasNext())
				{
			
					String strReturn = "";
					String strUserData = it.next();//匹配数据
					//格式为类型id,p1,p2,p3,strPath
					//g根据数据更新sdata，格式不对时返回空结果
					if(!_GetMediaUserData(strUserData,sData))
					{
						tmpDownloadReturnQueue.add(strReturn);
						continue;
					}
					
					//下载文件路径
					String  strUrl = sData.strPath;
					
					// The local name is everything after the last slash, so "…/img/x.png?v=2"
					// saves as "x.png?v=2", and two URLs with the same last segment write the same
					// file.
					int nPos = strUrl.lastIndexOf("/");//lastindexof 返回的是下标值
					String strFileName ;
					if (nPos >= 0)
					{
						//取路径里的文件名，存入队列
						strFileName = strUrl.substring(nPos + 1);
					}
					else
					{
						strFileName = strUrl;
					}
					//下载文件
					if(_Download(strUrl, (m_strDownloadPath+strFileName)))
					{
						// On success the last field is the local file path, not the URL.
						strReturn = sData.strType + "," + sData.strPara1 + "," + sData.strPara2+ "," + sData.strPara3+ "," +m_strDownloadPath+strFileName;
					}
					else
					{
						System.out.println("===_Download failed"+strUrl);
					}
					//返回值格式为：类型id,p1,p2,p3,strPath
					tmpDownloadReturnQueue.add(strReturn);		
				}
				synchronized(m_DownloadReturnQueue)//这里将临时队列拷贝
				{
					m_DownloadReturnQueue.addAll(tmpDownloadReturnQueue);
				}
			}
		}//end 下载处理线程
		
		
		// ////////////////////////////////////_download下载实际处理 ////////////////////////////////////////////////
		private static boolean _Download(String strUrl, String strDownloadFile)
		{
			 	// A new client is made for each download; the outer finally shuts it down on every
			 	// exit path.
			 	HttpClient httpClient = null;

			    try
			    {
			    	//对链接进行操作
			        httpClient = new DefaultHttpClient();
			        HttpGet httpGet = new HttpGet(strUrl);//连接指向路径url
			        HttpResponse httpResponse = httpClient.execute(httpGet);
			        
			        //获取状态码200正确
			        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			        {
			            // For a non-200 status, the status, reason phrase and all headers are
			            // logged, and nothing is written to disk.
			            StringBuffer errorMsg = new StringBuffer();
			            errorMsg.append("httpStatus:");
			            errorMsg.append(httpResponse.getStatusLine().getStatusCode());
			            errorMsg.append(httpResponse.getStatusLine().getReasonPhrase());
			            errorMsg.append(", Header: ");//httpresponse头部数据
			            Header[] headers = httpResponse.getAllHeaders();
			            for(Header header:headers)
			            {
			            	errorMsg.append(header.getName());
			            	errorMsg.append(":");
			            	errorMsg.append(header.getValue());
			            }
			        System.out.println("HttpResonse Error:"+errorMsg);
		    		return false;
			        }
			        //己经有了result
			        byte[] result = EntityUtils.toByteArray(httpResponse.getEntity());

			        BufferedOutputStream bw = null;
			        try
			        {
			        	//保存到本地文件
			            File f = new File(strDownloadFile);
			            //路径文件存在？
			            if ((f.getParentFile().exists()) == false)
			            {
			                //创建目录
			                f.getParentFile().mkdirs();
			            }
			            
			            // The whole body is already in memory; any existing file with this name is
			            // overwritten.
			            bw = new BufferedOutputStream(new FileOutputStream(strDownloadFile));
			            //将result中的二级制资源写入到本地路径
			            bw.write(result);
			        } 
			        catch (Exception e) 
			        {
			            System.out.println("保存文件错误,path=" + strDownloadFile + ",url=" + strUrl);
			            return false;
			        } 
			        finally 
			        {
			            //关闭BufferedOutputStream，关闭失败时返回失败
			            if (bw != null)
			            {
			                try
			                {  	
			                    bw.close();
			                }
			                catch (Exception e)
			                {
			                    System.out.println("finally BufferedOutputStream shutdown close");
			                    // A failed close reports the download as failed even though the
			                    // bytes were written.
			                    return false;
			                }
			            }
			        }
			    }
			    //链接执行异常
			    catch (ClientProtocolException e) 
			    {
			    	System.out.println("下载文件保存到本地,http连接异常,path="+strDownloadFile+",url="+strUrl);
		    		return false;
				} 
			    catch (IOException e) 
				{
			    	System.out.println("下载文件保存到本地,文件操作异常,path="+strDownloadFile+",url="+strUrl);
		    		return false;
				}
			    finally
			    {
			        // Shutdown errors are only logged, so they never change the returned result.
			        try
			        {
			        	//关闭链接
			            httpClient.getConnectionManager().shutdown();
			        }
			        catch (Exception e)
			        {
			            System.out.println("finally HttpClient shutdown error");
			        }
			    }
			    // Reached only when the status was 200 and both the write and the close succeeded.
			    return true;
		}
	
}
