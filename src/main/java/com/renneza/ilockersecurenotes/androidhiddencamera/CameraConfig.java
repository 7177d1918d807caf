package com.renneza.ilockersecurenotes.androidhiddencamera;

import android.content.Context;

import java.io.File;

/**
 * What {@link HiddenCameraFragment#startCamera(CameraConfig)} opens and how the picture is saved.
 * Made with {@code new CameraConfig().getBuilder(context)...build()}.
 */
public class CameraConfig {

    private Context context;
    private int facing;
    private int resolution;
    private int imageFormat;
    private int imageRotation;
    private File imageFile;

    public Builder getBuilder(Context context) {
        this.context = context;
        return new Builder();
    }

    /**
     * Facing as in {@link android.hardware.Camera.CameraInfo#facing}: 0 back, 1 front.
     */
    int getFacing() {
        return facing;
    }

    int getResolution() {
        return resolution;
    }

    int getImageFormat() {
        return imageFormat;
    }

    /**
     * Degrees the captured picture is turned clockwise before it is saved.
     */
    int getImageRotation() {
        return imageRotation;
    }

    /**
     * Each picture taken with this config overwrites this file.
     */
    File getImageFile() {
        return imageFile;
    }

    public class Builder {

        public Builder setCameraFacing(int cameraFacing) {
            facing = cameraFacing;
            return this;
        }

        public Builder setCameraResolution(int cameraResolution) {
            resolution = cameraResolution;
            return this;
        }

        public Builder setImageFormat(int format) {
            imageFormat = format;
            return this;
        }

        public Builder setImageRotation(int rotation) {
            imageRotation = rotation;
            return this;
        }

        /**
         * The picture goes to the app's private cache folder.
         */
        public CameraConfig build() {
            String extension = imageFormat == CameraImageFormat.FORMAT_JPEG ? ".jpeg" : ".png";
            imageFile = new File(context.getCacheDir(), "IMG_" + System.currentTimeMillis() + extension);
            return CameraConfig.this;
        }
    }
}
