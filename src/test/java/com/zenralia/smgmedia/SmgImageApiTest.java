/*
 * Checks SmgImageApi under Robolectric without the web stub: recording and playback with its own
 * recorder and player, how the image file names for SmgImageApi and SmgMediaApi are built,
 * TakePhoto through WebViewActivity, the mp4 scan of external storage, thumbnails made on a worker
 * thread, manifest facts and the Wi-Fi check. Shadows stand in for what the device would supply:
 * registered media info, frames, content streams and network state.
 */
package com.zenralia.smgmedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SmgImageApiTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own activity.
	 */
	private final Activity m_activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final String m_strDate = DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA)).toString();

	@Test
	public void recordsAndPlaysWithItsOwnRecorderAndPlayer() throws Exception {
		SmgImageApi.InitWithPath(m_activity.getCacheDir() + "/SmgMedia");
		SmgImageApi.SetPlayerID("7");
		// The result is the "u|" user data followed by the path; substring(2) strips those two
		// characters, leaving data_<player>_<date>_<six digits>.mdb.
		String strResult = SmgImageApi.StartRecorder("u|");
		String strPath = strResult.substring(2);
		assertTrue(strResult, strPath.matches(m_activity.getCacheDir() + "/SmgMedia/Voice/" + m_strDate + "/data_7_" + m_strDate + "_\\d{6}\\.mdb"));
		assertTrue(SmgImageApi.IsRecorder());
		assertFalse(SmgImageApi.StartPlay(strPath));
		// Stopping returns the same string the start returned; a second stop has nothing to report
		// and gives "".
		assertEquals(strResult, SmgImageApi.StopRecorder());
		assertEquals("", SmgImageApi.StopRecorder());

		// Registers 1000 ms of media for the recording so the shadow player can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertTrue(SmgImageApi.StartPlay(strPath));
		assertTrue(SmgImageApi.IsPlay());
		assertTrue(SmgImageApi.StopPlay());
		assertFalse(SmgImageApi.IsPlay());
		assertFalse(SmgImageApi.StartPlay(""));

		File blocked = new File(m_activity.getCacheDir(), "blocked");
		blocked.createNewFile();
		// A plain file stands where the SmgMedia folder would go, so recording must fail with "".
		SmgImageApi.InitWithPath(blocked + "/SmgMedia");
		assertEquals("", SmgImageApi.StartRecorder("u|"));
		assertFalse(SmgImageApi.IsRecorder());
	}

	@Test
	public void imageNamesJoinUserDataFolderAndPlayer() {
		String strFolder = m_activity.getCacheDir() + "/SmgMedia/Download/" + m_strDate + "/";
		SmgImageApi.InitWithImagePath(m_activity.getCacheDir() + "/SmgMedia");
		SmgImageApi.SetPlayerID("42");
		// The user data is put in front of Download/<date>/data_42_<date>_<six digits>.png, the
		// folder is created, and GetImageUserData returns the same name.
		String strName = SmgImageApi.SaveImageUserData("3,p,");
		assertTrue(strName, strName.matches("3,p," + strFolder + "data_42_" + m_strDate + "_\\d{6}\\.png"));
		assertEquals(strName, SmgImageApi.GetImageUserData());
		assertTrue(new File(strFolder).isDirectory());

		SmgMediaApi.InitWithImagePath(m_activity.getCacheDir() + "/SmgMedia");
		SmgMediaApi.SetPlayerID("43");
		// SmgMediaApi builds names the same way; empty user data leaves just the path.
		strName = SmgMediaApi.SaveImageUserData("");
		assertTrue(strName, strName.matches(strFolder + "data_43_" + m_strDate + "_\\d{6}\\.png"));
		assertEquals(strName, SmgMediaApi.GetImageUserData());
	}

	/** TakePhoto starts WebViewActivity, which asks for the picture; the result is answered here. */
	private ShadowActivity takePhoto(String strType, String strPath, String strAction, int nResult, Intent data) {
		// TakePhoto must start WebViewActivity with the type and path as extras.
		SmgImageApi.TakePhoto(m_activity, strType, strPath);
		Intent started = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		// Built from the started intent so onCreate sees the type and path and asks for the
		// picture.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		ShadowActivity shadow = shadowOf(web);
		Intent request = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(strAction, request.getAction());
		// Delivers the result under the request code WebViewActivity used, which runs its
		// onActivityResult.
		shadow.receiveResult(request, nResult, data);
		assertTrue(web.isFinishing());
		return shadow;
	}

	@Test
	public void takePhotoSavesTheCameraOrPickedPictureAsPng() throws Exception {
		File camera = new File(m_activity.getCacheDir(), "photos/camera.png");
		// The camera answers with a 40 by 30 Bitmap in the "data" extra; the saved PNG must decode
		// to width 40.
		takePhoto("takePhoto", camera.getPath(), MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertEquals(40, BitmapFactory.decodeFile(camera.getPath()).getWidth());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// Makes the content URI open to a 20 by 10 PNG; type "album" is not "takePhoto", so
		// WebViewActivity picks from the gallery and reads this stream.
		shadowOf(m_activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		File picked = new File(m_activity.getCacheDir(), "photos/picked.png");
		takePhoto("album", picked.getPath(), Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(20, BitmapFactory.decodeFile(picked.getPath()).getWidth());

		File cancelled = new File(m_activity.getCacheDir(), "photos/cancelled.png");
		// A cancelled capture must leave no file at the path.
		takePhoto("takePhoto", cancelled.getPath(), MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
		assertFalse(cancelled.exists());
	}

	@Test
	public void localMoviesAreTheMp4FilesOutsideHiddenFolders() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Of these four files only a.mp4 and b.mp4 are expected: c.mp4 sits in a hidden folder and
		// d.avi is not mp4.
		File[] files = { new File(root, "Movies/a.mp4"), new File(root, "b.mp4"), new File(root, ".hidden/c.mp4"), new File(root, "Movies/d.avi") };
		for (File file : files) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		String strInfo = SmgImageApi.GetLocalMovieInfo();
		assertTrue(strInfo.endsWith("|"));
		assertEquals(new HashSet<String>(Arrays.asList("file://" + files[0], "file://" + files[1])),
				new HashSet<String>(Arrays.asList(strInfo.split("\\|"))));
	}

	@Test
	public void thumbnailIsASmallPngOfTheFirstFrame() throws Exception {
		String strMovie = new File(m_activity.getCacheDir(), "movie.mp4").getPath();
		// A 1280 by 720 frame at time 0 stands as the movie's first frame.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(strMovie), 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
		String strPic = new File(m_activity.getCacheDir(), "pics/movie.png").getPath();
		// An empty picture path or a null movie URL is refused at once with false.
		assertFalse(SmgImageApi.GetLocalMoviePic("", "file://" + strMovie));
		assertFalse(SmgImageApi.GetLocalMoviePic(strPic, null));

		// InitThread starts the worker that makes the thumbnail; OnGetLocalPicOk then reports the
		// picture path.
		SmgImageApi.InitThread();
		try {
			assertTrue(SmgImageApi.GetLocalMoviePic(strPic, "file://" + strMovie));
			assertEquals(strPic, SmgHttpApiTest.poll(SmgImageApi::OnGetLocalPicOk));
		} finally {
			SmgImageApi.Release();
		}
		Bitmap pic = BitmapFactory.decodeFile(strPic);
		// The 1280-wide frame must be scaled down to between 80 and 100 pixels wide.
		assertTrue("width " + pic.getWidth(), pic.getWidth() >= 80 && pic.getWidth() <= 100);

		// After Release the worker gets 300 ms to stop; a request made then must still have no
		// result 500 ms later.
		Thread.sleep(300);
		SmgImageApi.GetLocalMoviePic(strPic, "file://" + strMovie);
		Thread.sleep(500);
		assertEquals("released: no worker takes the request", "", SmgImageApi.OnGetLocalPicOk());
	}

	@Test
	public void apkFactsComeFromTheManifest() {
		assertEquals("1.0", SmgImageApi.GetApkVersion(m_activity));
		assertEquals("com.Elysium.Cinema", SmgImageApi.GetApkPackageName(m_activity));
	}

	@Test
	public void wifiOnlyOnAnActiveWifiNetwork() {
		// Wi-Fi counts only for an active, connected Wi-Fi network: mobile and no active network
		// both give false.
		ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(SmgImageApi.IsNetworkWIFI(m_activity));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(SmgImageApi.IsNetworkWIFI(m_activity));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(SmgImageApi.IsNetworkWIFI(m_activity));
	}
}
