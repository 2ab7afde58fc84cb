/*
 * Stand-in for the OpenCV Android SDK's OpenCVLoader (no Maven artifact for the JVM ships it):
 * loads the desktop natives that org.bytedeco:opencv bundles for linux-x86_64 / linux-arm64.
 */
package org.opencv.android;

public final class OpenCVLoader {
    private OpenCVLoader() {}

    public static boolean initDebug() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
