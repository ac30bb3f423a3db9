/*
 * Checks SmgHttpApi's queued uploads and downloads against the PHP stub. DoUpload and DoDownload
 * take "user data,path" entries, and the tests expect background workers to post results that
 * OnUploadOk, OnImageUploadOk, OnDownloadOk and OnImageDownloadOk hand out, with "" while none is
 * waiting. setUp starts the stub and initialises the API; tearDown releases the workers, stops the
 * stub and deletes what the tests left on the server. pauseWorkers followed by init lets a test
 * queue several entries at once, then check that the results come out in queue order with one ""
 * for each failure.
 */
package com.zenralia.smgmedia;

import static org.junit.Assert.*;

import android.text.format.DateFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmgHttpApiTest {
	private MediaServerStub m_server;
	private String m_strCache;
	private final String m_strDate = DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA)).toString();
	/**
	 * Server-side copies and newly made root folders, deleted in tearDown.
	 */
	private final List<File> m_lstCreated = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		m_server = new MediaServerStub();
		m_strCache = RuntimeEnvironment.getApplication().getCacheDir().toString();
		init();
	}

	@After
	public void tearDown() throws Exception {
		SmgHttpApi.Release();
		m_server.stop();
		for (File file : m_lstCreated)
			deleteTree(file);
	}

	private void init() {
		// Uploads go to the stub's media.php, uploaded files are reported under its
		// /media/uploads/ URL, and downloads land under <cache>/SmgMedia/Download/<date>.
		SmgHttpApi.InitWithPath(m_server.m_strBase + "/media/media.php", m_server.m_strBase + "/media/uploads/", m_strCache + "/SmgMedia");
	}

	/** Polls until a result that is not "" comes, or fails after 20 s. */
	static String poll(Callable<String> result) throws Exception {
		// 200 tries of 100 ms give the 20 s limit.
		for (int i = 0; i < 200; i++) {
			String str = result.call();
			if (!str.isEmpty())
				return str;
			Thread.sleep(100);
		}
		throw new AssertionError("no result");
	}

	/** Stops the workers, so that the entries queued next form one batch when init starts new ones. */
	private void pauseWorkers() throws Exception {
		SmgHttpApi.Release();
		// Gives the released workers time to exit, so nothing takes entries before init starts new
		// workers.
		Thread.sleep(600);
	}

	private File newFile(String strName, String strText) throws Exception {
		File file = new File(m_strCache, strName);
		Files.write(file.toPath(), strText.getBytes("UTF-8"));
		// The stub stores an upload of this file as uploads/<date>/<name>, so that copy is listed
		// for deletion.
		m_lstCreated.add(new File(MediaServerStub.UPLOADS, m_strDate + "/" + strName));
		return file;
	}

	/**
	 * Deletes depth first, because File.delete fails on a folder that still has children.
	 */
	static void deleteTree(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				deleteTree(child);
		file.delete();
	}

	@Test
	public void uploadThenDownloadGiveTheServerAndLocalPaths() throws Exception {
		File file = newFile("clip.bin", "movie bytes");
		// The expected result keeps the four-field prefix and swaps the local path for the server
		// URL, here ending uploads/<date>/clip.bin.
		String strUploaded = "1,a,b,c," + m_server.m_strBase + "/media/uploads/" + m_strDate + "/clip.bin";

		assertTrue(SmgHttpApi.DoUpload("1,a,b,c," + file));
		assertEquals(strUploaded, poll(SmgHttpApi::OnUploadOk));
		assertEquals("movie bytes", new String(Files.readAllBytes(new File(MediaServerStub.UPLOADS, m_strDate + "/clip.bin").toPath()), "UTF-8"));
		// A result read through OnImageUploadOk is not handed out again by OnUploadOk, which then
		// gives "".
		SmgHttpApi.DoUpload("1,a,b,c," + file);
		assertEquals(strUploaded, poll(SmgHttpApi::OnImageUploadOk));
		assertEquals("", SmgHttpApi.OnUploadOk());

		String strLocal = m_strCache + "/SmgMedia/Download/" + m_strDate + "/clip.bin";
		assertTrue(SmgHttpApi.DoDownload(strUploaded));
		assertEquals("1,a,b,c," + strLocal, poll(SmgHttpApi::OnDownloadOk));
		assertEquals("movie bytes", new String(Files.readAllBytes(new File(strLocal).toPath()), "UTF-8"));
		SmgHttpApi.DoDownload(strUploaded);
		assertEquals("1,a,b,c," + strLocal, poll(SmgHttpApi::OnImageDownloadOk));
		assertEquals("", SmgHttpApi.OnDownloadOk());
	}

	@Test
	public void failuresGiveOneEmptyResultEachInQueueOrder() throws Exception {
		// Null or empty entries are refused at once with false, so they never reach the queue.
		assertFalse(SmgHttpApi.DoUpload(null));
		assertFalse(SmgHttpApi.DoUpload(""));
		assertFalse(SmgHttpApi.DoDownload(null));
		assertFalse(SmgHttpApi.DoDownload(""));

		File file = newFile("voice.mdb", "voice");
		String strGood = "2,x,y,z," + file;
		// Queued in one batch: a good entry, one with only three fields before the path, one for a
		// missing file, then the good one again; the results expected are the URL, "", "" and the
		// URL.
		pauseWorkers();
		SmgHttpApi.DoUpload(strGood);
		SmgHttpApi.DoUpload("2,x,y," + file);
		SmgHttpApi.DoUpload("2,x,y,z," + m_strCache + "/missing.mdb");
		SmgHttpApi.DoUpload(strGood);
		init();
		String strUploaded = poll(SmgHttpApi::OnUploadOk);
		assertEquals("2,x,y,z," + m_server.m_strBase + "/media/uploads/" + m_strDate + "/voice.mdb", strUploaded);
		assertEquals("", SmgHttpApi.OnUploadOk());
		assertEquals("", SmgHttpApi.OnUploadOk());
		assertEquals(strUploaded, SmgHttpApi.OnUploadOk());

		// The server has taken.mdb, but a folder of that name stands where it would be saved.
		Files.copy(newFile("taken.mdb", "taken").toPath(), new File(MediaServerStub.UPLOADS, m_strDate + "/taken.mdb").toPath());
		// A folder stands at the download target, so saving taken.mdb must fail.
		File taken = new File(m_strCache + "/SmgMedia/Download/" + m_strDate + "/taken.mdb");
		taken.mkdirs();
		pauseWorkers();
		// Five downloads: a good entry, a URL with no user data, a file the server lacks, the
		// blocked taken.mdb and the good entry again; the results expected are the local path,
		// three "" and the local path.
		SmgHttpApi.DoDownload(strUploaded);
		SmgHttpApi.DoDownload(m_server.m_strBase + "/media/uploads/voice.mdb");
		SmgHttpApi.DoDownload("2,x,y,z," + m_server.m_strBase + "/media/uploads/none/voice.mdb");
		SmgHttpApi.DoDownload("2,x,y,z," + m_server.m_strBase + "/media/uploads/" + m_strDate + "/taken.mdb");
		SmgHttpApi.DoDownload(strUploaded);
		init();
		String strDownloaded = poll(SmgHttpApi::OnDownloadOk);
		assertEquals("2,x,y,z," + m_strCache + "/SmgMedia/Download/" + m_strDate + "/voice.mdb", strDownloaded);
		assertEquals("", SmgHttpApi.OnDownloadOk());
		assertEquals("", SmgHttpApi.OnDownloadOk());
		assertEquals("", SmgHttpApi.OnDownloadOk());
		assertEquals(strDownloaded, SmgHttpApi.OnDownloadOk());
	}

	@Test
	public void validRootPathIsTheFirstWritableCandidate() throws Exception {
		// Candidates are listed in the order GetValidRootPath is expected to try them, with
		// external storage last.
		String strPackage = "com.Elysium.Cinema.roottest";
		String strExternal = android.os.Environment.getExternalStorageDirectory() + "/" + strPackage + "/root";
		String[] candidates = { "/mnt/sdcard/Android/data/" + strPackage + "/cache/root", "/data/data/" + strPackage + "/cache/root",
				"/mnt/sdcard/Android/data/" + strPackage + "/files/root", "/data/data/" + strPackage + "/files/root", strExternal };
		// Records the topmost missing folder of each candidate, so tearDown removes whatever the
		// call creates.
		for (String strCandidate : candidates) {
			File top = new File(strCandidate);
			while (top.getParentFile() != null && !top.getParentFile().exists())
				top = top.getParentFile();
			if (!top.exists())
				m_lstCreated.add(top);
		}

		String strPath = SmgHttpApi.GetValidRootPath(strPackage, "root");
		String strFirstWritable = null;
		// Expects the first candidate that ends up a writable folder after the call.
		for (String strCandidate : candidates) {
			if (new File(strCandidate).isDirectory() && new File(strCandidate).canWrite()) {
				strFirstWritable = strCandidate;
				break;
			}
		}
		assertEquals(strFirstWritable, strPath);
		// The tmp.tmp file used to probe a folder must not be left behind.
		assertFalse(new File(strPath, "tmp.tmp").exists());

		// A NUL character makes every candidate unusable, giving the "Bad Root Path!" marker.
		assertEquals("Bad Root Path!", SmgHttpApi.GetValidRootPath(strPackage, "bad\0root"));
	}
}
