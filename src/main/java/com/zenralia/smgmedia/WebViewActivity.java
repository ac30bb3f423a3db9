package com.zenralia.smgmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started by SmgImageApi.TakePhoto with the extras "type" and "path". Type "takePhoto" takes a
 * picture with the camera, any other type lets the user pick an image. The picture is saved as
 * a PNG at "path", then the activity finishes; a cancel writes nothing.
 */
public class WebViewActivity extends Activity {

	private static final int REQUEST_IMAGE = 1;

	private String m_strPath;
	private boolean m_bTakePhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_strPath = getIntent().getStringExtra("path");
		m_bTakePhoto = "takePhoto".equals(getIntent().getStringExtra("type"));
		Intent intent;
		if (m_bTakePhoto) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
			try {
				Bitmap bitmap;
				if (m_bTakePhoto) {
					bitmap = (Bitmap) data.getExtras().get("data");
				} else {
					InputStream is = getContentResolver().openInputStream(data.getData());
					try {
						bitmap = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				}
				File file = new File(m_strPath);
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} finally {
					fos.close();
				}
				System.out.println("=================TakePhoto saved:" + m_strPath);
			} catch (Exception e) {
				System.out.println("=================TakePhoto save error:" + m_strPath);
			}
		}
		finish();
	}
}
