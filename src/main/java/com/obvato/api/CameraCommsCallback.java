/*
 * Callback for camera communication that reports received settings, GPS assist and video frames,
 * and accepts outgoing packets.
 */
package com.obvato.api;

import android.graphics.Bitmap;

public interface CameraCommsCallback {
	void onSettngsReceived(CameraSettings pCameraSettings, int pNumRequests);
	void onGpsAssistReceived(int pNumRequests);
	void onVideoFrameReceived(Bitmap pBitmap);
	void sendData(BasePacket pPacket);
}
