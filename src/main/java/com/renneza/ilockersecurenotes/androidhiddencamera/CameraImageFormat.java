package com.renneza.ilockersecurenotes.androidhiddencamera;

/**
 * Output formats understood by {@link CameraConfig.Builder#setImageFormat(int)}. Any other value
 * saves the picture as PNG.
 */
public final class CameraImageFormat {

    public static final int FORMAT_JPEG = 849;

    private CameraImageFormat() {
    }
}
