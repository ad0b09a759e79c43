/*
 * Shows a live camera preview on a SurfaceView and manages the camera's lifecycle through the
 * surface callbacks. The constructor registers the view as its holder's callback. surfaceCreated
 * opens the camera and binds it to the surface. surfaceChanged rotates the preview, picks a
 * preview size and starts the preview, and surfaceDestroyed stops and releases the camera. The
 * holder and camera are static, so every instance shares them, and errors are printed rather than
 * rethrown.
 */
package com.garnemex.peakscanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
    /**
     * Static, so a second CameraPreview replaces the holder and camera that the first one uses.
     */
    private static SurfaceHolder mHolder = null;
    private static Camera mCamera = null;
    public CameraPreview(Context context) {
        super(context);
        try{
            mHolder=getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        try {
            // A camera still held from an earlier surface is released first, because Camera.open
            // throws while the camera is in use.
            if(mCamera!=null) {
                try{ mCamera.stopPreview(); }catch (Exception ex) {ex.printStackTrace(); }
                try{ mCamera.release(); }catch (Exception ex) {ex.printStackTrace(); }
                mCamera = null;
            }
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (Exception ex) {
            // On any failure the half-set-up camera is released and set to null, so a later
            // surfaceChanged fails at its first call and only prints the error.
            try{
                if(mCamera!=null) {
                    try {
                        mCamera.stopPreview();
                    } catch (Exception exd) {
                        ex.printStackTrace();
                    }
                    try {
                        mCamera.release();
                    } catch (Exception exd) {
                        ex.printStackTrace();
                    }
                    mCamera = null;
                }
            }catch (Exception exd){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stopping and releasing here frees the camera for other apps, and the next surfaceCreated
     * opens it again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try {
            if (mCamera != null) {
                try{ mCamera.stopPreview(); }catch (Exception ex) {ex.printStackTrace(); }
                try{ mCamera.release(); }catch (Exception ex) {ex.printStackTrace(); }
                mCamera = null;
            }
        }catch (Exception ex) {ex.printStackTrace(); }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // Rotates the preview image 90 degrees clockwise so that it fits a portrait screen.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            Camera.Parameters cp = mCamera.getParameters();

            // Pick the widest supported size no wider than the surface, favouring wider aspect ratios
            try {
                List<Camera.Size> sizes = CameraCompat.getSupportedPreviewSizes(cp);
                float ratio, bestRatio = 0;
                int bestWidth = 0, bestHeight = 0;
                // The ratio test reduces to ratio >= bestRatio. A size whose width fits the surface
                // is taken when it is wider than the best so far, or as wide with a ratio no
                // smaller, whatever the list order. E.g. surface 1080 wide: 640x480 is taken,
                // 352x288 is skipped for its width, and 1280x720 for not fitting.
                float wantedRatio = ((float)width) / height;
                for (Camera.Size s : sizes) {
                    ratio = ((float)s.width) / s.height;
                    if(s.width <= width && (s.width > bestWidth || (s.width == bestWidth && wantedRatio - ratio <= wantedRatio-bestRatio))){
                        bestRatio = ratio;
                        bestWidth = s.width;
                        bestHeight = s.height;
                    }
                }
                // Falls back to 480x320 when no listed size fits the surface width, for example
                // when every supported width exceeds the surface width.
                if ( bestWidth==0 || bestHeight==0 ){
                    bestWidth = 480;
                    bestHeight = 320;
                }
                cp.setPreviewSize(bestWidth, bestHeight );
            } catch (Exception ignored) {
                // Used when fetching or scanning the size list throws.
                cp.setPreviewSize(480, 320);
            }

            // If the camera rejects these parameters, the exception skips startPreview and is
            // printed by the outer catch.
            mCamera.setParameters(cp);
            mCamera.startPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
