package com.obvato.utils;

import android.content.Context;
import android.content.res.Resources;

import com.obvato.api.CameraInfo;
import com.obvato.connect.R;
import com.obvato.connect.debug.CLog;

public class ContourUtils {

	/**
	 * Unknown model numbers fall back to the generic camera name.
	 */
	public static String getCameraModel(Context ctx, int modelNumber) {
		return (modelNumber == CameraInfo.MODEL_PLUS_2 ? ctx.getString(R.string.camera_contour_plus_two)
				: (modelNumber == CameraInfo.MODEL_PLUS ? ctx.getString(R.string.camera_contour_plus)
						: (modelNumber == CameraInfo.MODEL_GPS ? ctx.getString(R.string.camera_contour_gps)
								: (modelNumber == CameraInfo.MODEL_ROAM_1 ? ctx.getString(R.string.camera_contour_roam_one)
										: (modelNumber == CameraInfo.MODEL_ROAM_2 ? ctx.getString(R.string.camera_contour_roam_two)
												: ctx.getString(R.string.contourcamera))))));
	}

	/**
	 * returns true if camera's version info is older than the min firmware
	 * version configured for its model; models without a configured min
	 * version return false
	 * 
	 * @param context
	 * @param cameraInfoCurrent
	 * @return true if the camera's firmware is older than the min version
	 */
	public static boolean isFirmwareVersionOld(Context context, CameraInfo cameraInfoCurrent) {
		boolean blnRet = false;

		int minFwVerInfoId = -1;

		switch (cameraInfoCurrent.modelNumber) {
		case CameraInfo.MODEL_PLUS:
			minFwVerInfoId = R.integer.min_fw_version_plus;
			break;
		case CameraInfo.MODEL_GPS:
			minFwVerInfoId = R.integer.min_fw_version_gps;
			break;
		case CameraInfo.MODEL_PLUS_2:
			minFwVerInfoId = R.integer.min_fw_version_plus_two;
			break;
		}
		// Models other than GPS, Plus and Plus Two keep -1 here and are never treated as old.
		if (minFwVerInfoId >= 0) {
			Resources r = context.getResources();
			int minFwVer = r.getInteger(minFwVerInfoId);

			// min version is stored as major * 100 + minor
			int minMaj = minFwVer / 100;
			int minMin = minFwVer % 100;

			// The minimum leaves buildVersion at whatever CameraInfo starts with, so on equal
			// major and minor the build comparison runs against that value.
			CameraInfo minCi = new CameraInfo(cameraInfoCurrent.modelNumber);
			minCi.majorVersion = minMaj;
			minCi.minorVersion = minMin;

			CLog.out("ContourUtils", "isFirmwareVersionOld", "minMaj", "minMin", minMaj, minMin);

			blnRet = isFirmwareVersionOld(cameraInfoCurrent, minCi);
		}
		return blnRet;
	}

	/**
	 * returns true if camera's version info is less than the min firmware
	 * version
	 * 
	 * @param cameraInfoCurrent
	 * @param ciMin
	 * @return true if cameraInfoCurrent is older than ciMin
	 */
	public static boolean isFirmwareVersionOld(CameraInfo cameraInfoCurrent, CameraInfo ciMin) {
		// Starts as old; any branch that finds the current version equal or newer clears it.
		boolean blnRet = true;
		if (cameraInfoCurrent.majorVersion >= ciMin.majorVersion) {
			if (cameraInfoCurrent.majorVersion == ciMin.majorVersion) {
				if (cameraInfoCurrent.minorVersion >= ciMin.minorVersion) {
					if (cameraInfoCurrent.minorVersion == ciMin.minorVersion) {
						// Versions compare as major, then minor, then build; a higher major or
						// minor settles the result before lower fields are looked at, so only a
						// full tie on major and minor reaches the build check.
						if (cameraInfoCurrent.buildVersion >= ciMin.buildVersion) {
							blnRet = false;
						}
					} else {
						blnRet = false;
					}
				}
			} else {
				blnRet = false;
			}
		}
		return blnRet;
	}
}
