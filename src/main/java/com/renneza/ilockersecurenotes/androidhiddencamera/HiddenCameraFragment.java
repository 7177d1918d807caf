package com.renneza.ilockersecurenotes.androidhiddencamera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment that can take a picture without showing a preview. Subclasses inflate their own
 * layout, call {@link #startCamera(CameraConfig)} and then {@link #takePicture()}; the saved
 * picture arrives in {@link #onImageCapture(File)}, failures in {@link #onCameraError(int)}, both
 * on the main thread. The camera (old android.hardware.Camera API) previews into a SurfaceTexture
 * that is never drawn, and is released by {@link #stopCamera()} or when the fragment is destroyed.
 */
public abstract class HiddenCameraFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private SurfaceTexture previewTexture;
    private CameraConfig cameraConfig;
    private boolean safeToTakePicture = false;

    /**
     * Called on the main thread with the file the picture was saved to (the config's image file,
     * overwritten by each picture).
     */
    public abstract void onImageCapture(@NonNull File imageFile);

    /**
     * Called on the main thread with one of the {@link CameraError} codes.
     */
    public abstract void onCameraError(int errorCode);

    /**
     * Opens the camera with the config's facing and starts its hidden preview. A camera this
     * fragment already holds is released first.
     */
    protected void startCamera(CameraConfig cameraConfig) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            onCameraError(CameraError.ERROR_CAMERA_PERMISSION_NOT_AVAILABLE);
            return;
        }

        stopCamera();

        int cameraId = findCameraId(cameraConfig.getFacing());
        if (cameraId < 0) {
            onCameraError(CameraError.ERROR_CAMERA_OPEN_FAILED);
            return;
        }

        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            if (cameraConfig.getResolution() == CameraResolution.MEDIUM_RESOLUTION) {
                Camera.Size size = mediumPictureSize(parameters.getSupportedPictureSizes());
                parameters.setPictureSize(size.width, size.height);
            }
            parameters.setPictureFormat(ImageFormat.JPEG);
            camera.setParameters(parameters);

            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();

            this.cameraConfig = cameraConfig;
            safeToTakePicture = true;
        } catch (IOException | RuntimeException e) {
            stopCamera();
            onCameraError(CameraError.ERROR_CAMERA_OPEN_FAILED);
        }
    }

    /**
     * Takes one picture with the started camera. Does nothing when no camera is started or the
     * previous picture is still being taken.
     */
    protected void takePicture() {
        if (camera == null || !safeToTakePicture) {
            return;
        }
        safeToTakePicture = false;
        final CameraConfig config = cameraConfig;
        try {
            camera.takePicture(null, null, (data, takenBy) -> {
                // Taking a picture stops the preview; the next picture needs it running.
                if (camera == takenBy) {
                    camera.startPreview();
                    safeToTakePicture = true;
                }
                new Thread(() -> {
                    boolean saved = saveImage(data, config);
                    mainHandler.post(() -> {
                        if (saved) {
                            onImageCapture(config.getImageFile());
                        } else {
                            onCameraError(CameraError.ERROR_IMAGE_WRITE_FAILED);
                        }
                    });
                }).start();
            });
        } catch (RuntimeException e) {
            // The camera was lost, e.g. taken away while the app was in the background.
            stopCamera();
            onCameraError(CameraError.ERROR_CAMERA_OPEN_FAILED);
        }
    }

    /**
     * Releases the camera, if one is started.
     */
    protected void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        safeToTakePicture = false;
    }

    @Override
    public void onDestroy() {
        stopCamera();
        super.onDestroy();
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    private static Camera.Size mediumPictureSize(List<Camera.Size> supportedSizes) {
        List<Camera.Size> sizes = new ArrayList<>(supportedSizes);
        Collections.sort(sizes, (first, second) ->
                Integer.compare(first.width * first.height, second.width * second.height));
        return sizes.get(sizes.size() / 2);
    }

    /**
     * Decodes the JPEG data, turns it by the config's rotation and writes it to the config's
     * image file in the config's format.
     */
    private static boolean saveImage(byte[] data, CameraConfig config) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return false;
        }
        if (config.getImageRotation() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(config.getImageRotation());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Bitmap.CompressFormat format = config.getImageFormat() == CameraImageFormat.FORMAT_JPEG
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(config.getImageFile())) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
