// Stand-in for OpenCV's Android loader, which Debian's desktop OpenCV jar lacks: loads the OpenCV
// library under the name the app's classes use.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
