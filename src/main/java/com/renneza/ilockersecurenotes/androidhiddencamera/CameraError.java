package com.renneza.ilockersecurenotes.androidhiddencamera;

/**
 * Codes handed to {@link HiddenCameraFragment#onCameraError(int)}.
 */
public final class CameraError {

    /**
     * No camera with the asked facing, or the camera could not be opened (mostly because another
     * application is using it).
     */
    public static final int ERROR_CAMERA_OPEN_FAILED = 1122;

    /**
     * The CAMERA runtime permission is not granted.
     */
    public static final int ERROR_CAMERA_PERMISSION_NOT_AVAILABLE = 5472;

    /**
     * The picture could not be decoded or written to the output file.
     */
    public static final int ERROR_IMAGE_WRITE_FAILED = 9854;

    private CameraError() {
    }
}
