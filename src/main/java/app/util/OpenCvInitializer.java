/*
 * Loads the OpenCV native libraries once, when the class is first used, and offers a
 * loader-callback setup and in-place Mat rotation by right angles.
 */
package app.util;

import android.content.Context;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class OpenCvInitializer {
	
	static {
		new org.opencv.core.a_2(0.0, 0.0, 0.0);
		new org.opencv.core.a_2(255.0, 0.0, 0.0);
		new org.opencv.core.a_2(0.0, 255.0, 0.0);
		new org.opencv.core.a_2(255.0, 255.0, 0.0);
		// The shared C++ runtime is loaded first, before the OpenCV Java library.
		System.loadLibrary("c++_shared"); 
		System.loadLibrary("opencv_java3");
	}

	public static void initOpenCv(Context context) {
		if (!org.opencv.android.b_2.a()) {
			Logger.logTraceWithTag("ERROR", "Unable to load OpenCV");
		} else {
			Logger.logTraceWithTag("SUCCESS", "OpenCV loaded");
		}
		
		org.opencv.android.a_2 mLoaderCallback = new org.opencv.android.a_2(context.getApplicationContext()) { 

			@Override
			public void b(int status) {
				switch (status) {
					case 0:
					{
						Logger.logInfo("OpenCV loaded successfully");
					} break; 
					default:
					{
						super.b(status);
					}  break; 
				}
			}
		};

		// The callback is invoked directly with status 0, so the success branch runs immediately
		// without waiting for an asynchronous load.
		mLoaderCallback.b(0);
	}

	public static void rotateMat(Mat mat, int rotation) {
		// Works in place on the given Mat; only 0, 90, 180 and 270 are accepted, and any other
		// value throws.
		if (rotation == 0) {
			return;
		} else if (rotation == 90) {
			Core.j(mat, mat);
			Core.a(mat, mat, 1);
		} else if (rotation == 180) {
			Core.a(mat, mat, -1);
		} else if (rotation == 270) {
			Core.j(mat, mat);
			Core.a(mat, mat, 0);
		} else {
			throw new IllegalStateException("Illegal rotation: " + rotation);
		}
	}
}
