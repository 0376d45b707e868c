/*
 * 代替外部扫码库 com.baozi.Zxing 的扫码界面（此处不提供），用 zxing core 解码。
 * 摄像头是设备，这里用一帧文件代替：getFilesDir()/camera_frame.gray =
 * 宽（4 字节大端 int）、高（4 字节大端 int）、宽×高 字节灰度（预览帧的 Y 平面，逐行）。
 * 解出二维码：RESULT_OK，"result" = 文本；无帧或无码：RESULT_CANCELED。
 */
package com.baozi.Zxing.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(new File(getFilesDir(), "camera_frame.gray")));
			int width = in.readInt();
			int height = in.readInt();
			byte[] frame = new byte[width * height];
			in.readFully(frame);
			in.close();
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)));
			String text = new QRCodeReader().decode(bitmap).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
