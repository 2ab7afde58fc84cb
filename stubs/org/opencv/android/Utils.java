/*
 * Stand-in for the OpenCV Android SDK's org.opencv.android.Utils. org.bytedeco:opencv also ships a
 * class of this name, but its natives (nBitmapToMat2 / nMatToBitmap2) are not in the desktop
 * libopencv_java; this one (earlier on the class path: target/classes) converts in Java:
 * Bitmap -> CV_8UC4 (RGBA), and CV_8UC1 (grey) / CV_8UC3 (RGB) / CV_8UC4 (RGBA) -> Bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {
    private Utils() {}

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            data[4 * i] = (byte) (c >> 16);
            data[4 * i + 1] = (byte) (c >> 8);
            data[4 * i + 2] = (byte) c;
            data[4 * i + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, got " + CvType.typeToString(type));
        }
        int w = mat.cols(), h = mat.rows(), n = mat.channels();
        byte[] data = new byte[w * h * n];
        mat.get(0, 0, data);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int r = data[n * i] & 0xff;
            int g = n == 1 ? r : data[n * i + 1] & 0xff;
            int b = n == 1 ? r : data[n * i + 2] & 0xff;
            int a = n == 4 ? data[4 * i + 3] & 0xff : 0xff;
            px[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
