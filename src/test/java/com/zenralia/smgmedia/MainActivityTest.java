/*
 * Drives MainActivity under Robolectric against the PHP media stub, whose base URL reaches the app
 * through the system property "smgmedia.server". The tests check that the buttons start and stop
 * recording and playback through SmgMediaApi, that assets are read the same way by both APIs, that
 * button3 downloads what the last upload reported, and that OpenSpeaker sets up call audio. setUp
 * starts the stub before the activity is built, and tearDown stops recording and playback before
 * the activity is destroyed and the stub is shut down.
 */
package com.zenralia.smgmedia;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.PopupMenu;

import com.Elysium.Cinema.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MediaServerStub m_server;
	private ActivityController<MainActivity> m_controller;
	private MainActivity m_activity;
	/**
	 * Today's date as eight digits, year then month then day; recordings and downloads are
	 * expected in a folder of that name.
	 */
	private final String m_strDate = DateFormat.format("yyyyMMdd", Calendar.getInstance(Locale.CHINA)).toString();

	@Before
	public void setUp() throws Exception {
		m_server = new MediaServerStub();
		// Set before the activity is built on the next line, so the activity sees the stub's
		// address when it is created.
		System.setProperty("smgmedia.server", m_server.m_strBase);
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
	}

	@After
	public void tearDown() {
		// Stops any recording or playback a test left running before the activity goes away.
		SmgMediaApi.StopRecorder();
		SmgMediaApi.StopPlay();
		m_controller.pause().stop().destroy();
		System.clearProperty("smgmedia.server");
		m_server.stop();
	}

	private void click(int nId) {
		((Button) m_activity.findViewById(nId)).performClick();
	}

	@Test
	public void opensWithItsButtonsRecordsAndPlaysBack() throws Exception {
		for (int nId : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 })
			assertNotNull(m_activity.findViewById(nId));
		// A PopupMenu only supplies a Menu instance for the activity to fill.
		assertTrue(m_activity.onCreateOptionsMenu(new PopupMenu(m_activity, m_activity.findViewById(R.id.button1)).getMenu()));

		// button1 is expected to start recording into SmgMedia/Voice/<date>/data_*.mdb under the
		// cache dir, with the file already on disk.
		click(R.id.button1);
		assertTrue(SmgMediaApi.IsRecorder());
		String strRecording = SmgMediaApi.GetImageUserData();
		assertTrue(strRecording, strRecording.startsWith(m_activity.getCacheDir() + "/SmgMedia/Voice/" + m_strDate + "/data_"));
		assertTrue(strRecording.endsWith(".mdb"));
		assertTrue(new File(strRecording).exists());
		assertFalse("no playback while recording", SmgMediaApi.StartPlay(strRecording));

		// Gives the shadow player 1000 ms of media for the recording's path; without it the shadow
		// player has no info for that path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strRecording), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// button2 is expected to stop recording and start playing; button4 must leave playback
		// running.
		click(R.id.button2);
		assertFalse(SmgMediaApi.IsRecorder());
		assertTrue(SmgMediaApi.IsPlay());
		click(R.id.button4);
		assertTrue(SmgMediaApi.IsPlay());
		assertFalse(SmgMediaApi.StartPlay(""));

		// A plain file named "blocked" means no SmgMedia folder can be made under it, so
		// StartRecorder must give "" and not be recording.
		File blocked = new File(m_activity.getCacheDir(), "blocked");
		blocked.createNewFile();
		SmgMediaApi.InitWithPath(blocked + "/SmgMedia");
		assertEquals("", SmgMediaApi.StartRecorder(""));
		assertFalse(SmgMediaApi.IsRecorder());
	}

	@Test
	public void readsAssetsThroughBothApis() {
		String strXml = SmgMediaApi.getXmlContent2("scenedefine.xml");
		assertTrue(strXml, strXml.contains("<scenes>"));
		// A missing asset gives "" instead of an exception.
		assertEquals("", SmgMediaApi.getXmlContent2("missing.xml"));
		// SmgImageApi reads through its static m_res, so it must be set before the call.
		SmgImageApi.m_res = m_activity.getAssets();
		assertEquals(strXml, SmgImageApi.getXmlContent2("scenedefine.xml"));
	}

	@Test
	public void button3DownloadsWhatTheLastUploadReported() throws Exception {
		click(R.id.button1);
		String strRecording = SmgMediaApi.StopRecorder();
		String strName = new File(strRecording).getName();
		SmgHttpApi.DoUpload("1,a,b,c," + strRecording);
		File downloaded = new File(m_activity.getCacheDir() + "/SmgMedia/Download/" + m_strDate + "/" + strName);
		try {
			// Clicks button3 until the download lands, at most 200 times 100 ms, which is 20 s.
			for (int i = 0; i < 200 && !downloaded.exists(); i++) {
				click(R.id.button3);
				Thread.sleep(100);
			}
			assertEquals("1,a,b,c," + downloaded, SmgHttpApiTest.poll(SmgHttpApi::OnDownloadOk));
		} finally {
			// Removes the stub's copy of the upload so later runs start without it.
			new File(MediaServerStub.UPLOADS, m_strDate + "/" + strName).delete();
		}
	}

	@Test
	public void openSpeakerTurnsTheSpeakerOnAtFullVoiceVolume() {
		m_activity.OpenSpeaker();
		AudioManager am = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
		// OpenSpeaker is expected to switch to call mode, turn the speaker on and set the
		// voice-call stream to its maximum.
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		assertTrue(am.isSpeakerphoneOn());
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}
}
