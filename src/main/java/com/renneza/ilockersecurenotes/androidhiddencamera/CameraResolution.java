package com.renneza.ilockersecurenotes.androidhiddencamera;

/**
 * Picture resolutions understood by {@link CameraConfig.Builder#setCameraResolution(int)}.
 */
public final class CameraResolution {

    /**
     * The middle one of the camera's supported picture sizes, ordered by area.
     */
    public static final int MEDIUM_RESOLUTION = 7895;

    private CameraResolution() {
    }
}
