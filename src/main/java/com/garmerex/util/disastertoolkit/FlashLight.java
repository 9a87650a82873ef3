/*
 * Controls the torch in two modes: steady on or off, and a strobe that inverts it every 100 ms
 * through a Runnable that reposts itself on a main-looper Handler. mFlashLightOn and mStrobeOn
 * record the mode that listeners see, while mTorchOn keeps the torch's last requested state for
 * the strobe to invert. setTorch resolves the camera lazily and keeps its id; while no camera has
 * a flash, the search runs again on every call. Each of the four switch methods ends by passing
 * both mode flags to every listener.
 */
package com.garmerex.util.disastertoolkit;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the torch of the first camera that has a flash, steadily or as a strobe on the main
 * looper, telling its listeners of each change.
 */
public class FlashLight {
    public interface Listener {
        void onFlashlightStateChanged(boolean strobeOn, boolean flashLightOn);
    }

    private static final long STROBE_INTERVAL_MS = 100;
    private final List<Listener> mListeners = new ArrayList<>();
    private final CameraManager mCameraManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mFlashLightOn;
    private boolean mStrobeOn;
    private boolean mTorchOn;
    private String mCameraId;
    /**
     * Each run inverts the torch and posts itself again, so strobing goes on until removeCallbacks
     * takes it off the handler.
     */
    private final Runnable mStrobeStep = new Runnable() {
        @Override
        public void run() {
            setTorch(!mTorchOn);
            mHandler.postDelayed(this, STROBE_INTERVAL_MS);
        }
    };

    public FlashLight(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void turnOn() {
        // Stops any running strobe first; otherwise its next step would switch the steady torch
        // off.
        mHandler.removeCallbacks(mStrobeStep);
        mStrobeOn = false;
        mFlashLightOn = true;
        setTorch(true);
        notifyListeners();
    }

    public void turnOff() {
        mFlashLightOn = false;
        setTorch(false);
        notifyListeners();
    }

    public void turnOnStrobe() {
        mFlashLightOn = false;
        mStrobeOn = true;
        // Removing before posting keeps a single strobe loop when this is called again while
        // already strobing.
        mHandler.removeCallbacks(mStrobeStep);
        mHandler.post(mStrobeStep);
        notifyListeners();
    }

    public void turnOffStrobe() {
        mStrobeOn = false;
        mHandler.removeCallbacks(mStrobeStep);
        setTorch(false);
        notifyListeners();
    }

    private void setTorch(boolean on) {
        // Recorded before the camera call, so the strobe keeps alternating even when no flash
        // camera exists or camera access fails.
        mTorchOn = on;
        try {
            if (mCameraId == null) {
                // The first camera with a flash, found once rather than on every strobe step.
                for (String cameraId : mCameraManager.getCameraIdList()) {
                    if (Boolean.TRUE.equals(mCameraManager.getCameraCharacteristics(cameraId)
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        mCameraId = cameraId;
                        break;
                    }
                }
            }
            if (mCameraId != null) {
                mCameraManager.setTorchMode(mCameraId, on);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.onFlashlightStateChanged(mStrobeOn, mFlashLightOn);
        }
    }
}
