package com.zxing.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.List;

import veltefen.common.Func;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

/**
 * The camera capture screen Func.StartScan opens for a result: it decodes the camera's preview
 * frames (or a picture chosen from the gallery, request 29) with zxing and returns the code in the
 * extra "result". ScanType "1" uses the Landi PDA's scanning camera (id 1), any other the device's
 * first camera. With IsBatch it scans on: each code goes to Builder.ScanBatchB until the screen is
 * closed. The scan settings menu (FormBase's scan_menu) is its menu.
 */
public class CaptureActivity extends FormBase implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback {
	public Camera camera;
	boolean batch, landi;
	// The frame lies across the screen (the sensor is turned a quarter): it is turned before decoding.
	boolean turn;
	int count;
	SurfaceHolder surface;
	// decoder runs on the decoding thread (MsgWhat.decode, quit), ui on the main one (the results).
	Handler decoder;
	final Handler ui = new Handler(Looper.getMainLooper(), this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		batch = getIntent().getBooleanExtra("IsBatch", false);
		landi = "1".equals(getIntent().getStringExtra("ScanType"));
		setContentView(landi ? R.layout.camera_landi : batch ? R.layout.camerabatch : R.layout.camera);
		SetTitle(batch ? "连续扫码" : "扫码", R.drawable.back);
		((SurfaceView) findViewById(landi ? R.id.capture_preview : R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HandlerThread thread = new HandlerThread("decode");
		thread.start();
		decoder = new Handler(thread.getLooper(), this);
		if (surface != null)
			Open();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		decoder.sendEmptyMessage(MsgWhat.quit);
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		Open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
	}

	/** Opens the camera on the preview surface, turned to the screen, and asks for a frame. */
	void Open() {
		try {
			int id = landi ? 1 : 0;
			camera = Camera.open(id);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			int screen = 90 * getWindowManager().getDefaultDisplay().getRotation();
			turn = (info.orientation + screen) % 180 != 0;
			camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (360 - (info.orientation + screen) % 360) % 360 : (info.orientation - screen + 360) % 360);
			Camera.Parameters p = camera.getParameters();
			List<String> focus = p.getSupportedFocusModes();
			if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			camera.setPreviewDisplay(surface);
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (Exception ex) {
			ShowWarning("摄像头打开失败：" + ex.getMessage());
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		decoder.obtainMessage(MsgWhat.decode, size.width, size.height, data).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MsgWhat.decode:
				String code = Decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				ui.obtainMessage(code == null ? MsgWhat.decode_failed : MsgWhat.decode_succeeded, code).sendToTarget();
				break;
			case MsgWhat.quit:
				Looper.myLooper().quit();
				break;
			case MsgWhat.decode_succeeded:
				Scanned((String) msg.obj);
				break;
			case MsgWhat.decode_failed:
			case MsgWhat.restart_preview:
				if (camera != null)
					camera.setOneShotPreviewCallback(this);
				break;
		}
		return true;
	}

	/** The code in a preview frame (its luminance plane first), null when none is found. */
	String Decode(byte[] data, int width, int height) {
		if (turn) {
			byte[] turned = new byte[width * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					turned[x * height + height - 1 - y] = data[x + y * width];
			return Decode(new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false));
		}
		return Decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
	}

	static String Decode(LuminanceSource source) {
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (NotFoundException ex) {
			return null;
		}
	}

	/** Returns the code, or in batch mode hands it on and scans the next after a pause. */
	void Scanned(String code) {
		if (!batch) {
			setResult(RESULT_OK, new Intent().putExtra("result", code));
			Close();
			return;
		}
		try {
			Builder.ScanBatchB.DoScanedBatch(code);
			SetTitle("连续扫码 " + ++count, R.drawable.back);
			ui.sendEmptyMessageDelayed(MsgWhat.restart_preview, 1000);
		} catch (Exception ex) {
			ShowWarning(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ui.sendEmptyMessage(MsgWhat.restart_preview);
				}
			}, Func.GetErrMsg(ex));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 29 && resultCode == RESULT_OK) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap bmp;
				try {
					bmp = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
				bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
				String code = Decode(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels));
				if (code == null)
					ShowWarning("图片中没有找到条码");
				else
					Scanned(code);
			} catch (Exception ex) {
				ShowWarning(ex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DoScanMenuAdd(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? super.onOptionsItemSelected(item) : DoScanMenuClick(item);
	}
}
