package com.obvato.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A camera's settings: one set for each of the two switch positions, and the global ones.
 * Setters and the getters without a switch argument use {@link #switchPosition}.
 */
public class CameraSettings implements Parcelable, Cloneable {

	// Per-switch values, in the order of a switch's value array
	private static final int RES = 0, QUALITY = 1, PHOTO = 2, EXPOSURE = 3, SHARPNESS = 4, METERING = 5,
			CONTRAST = 6, MIC = 7, EXT_MIC = 8, BEEP = 9, GPS = 10, GPS_RATE = 11, WB = 12, COUNT = 13;

	/** Resolution code that stands for photo mode on every model */
	public static final int VIDEO_RES_PHOTO = 4;

	/** Photo modes (seconds between photos), in the order of each model's photo frequency list */
	private static final int[] PHOTO_MODES = { 1, 3, 5, 10, 15, 20, 30, 45, 60 };
	/**
	 * The Plus photo frequency list, in the same order as its picker entries.
	 */
	private static final int[] PHOTO_MODES_PLUS = { 3, 5, 10, 20, 30, 60 };
	/**
	 * The Roam 2 photo frequency list, in the same order as its picker entries.
	 */
	private static final int[] PHOTO_MODES_ROAM_TWO = { 1, 3, 5, 10, 30, 60 };

	/** The switch that setters and the getters without a switch argument use: 1 or 2 */
	public byte switchPosition = 1;

	/**
	 * Row 0 holds switch 1 and row 1 holds switch 2. Each row has COUNT values, indexed by RES
	 * through WB.
	 */
	private int[][] mSwitches = new int[2][COUNT];
	private int mVideoFormat; // 0=PAL, 1=NTSC
	private int mBtTimeout; // minutes
	private String mFilePrefix = "";
	private String mCameraName = "";
	private String mCuid = "";
	private Date mCameraTime;
	private CameraInfo mCameraInfo;

	public static final Creator<CameraSettings> CREATOR = new Creator<CameraSettings>() {
		@Override
		public CameraSettings createFromParcel(Parcel in) {
			return new CameraSettings(in);
		}

		@Override
		public CameraSettings[] newArray(int size) {
			return new CameraSettings[size];
		}
	};

	/**
	 * Switch values: resolution index, quality, photo mode, exposure, sharpness, metering,
	 * contrast, internal mic, external mic, beep, GPS, GPS rate, white balance.
	 */
	private CameraSettings(int model, int[] switchOne, int[] switchTwo, int videoFormat, int btTimeout,
			String filePrefix) {
		mCameraInfo = new CameraInfo(model);
		// The arrays are stored as passed, not copied. The factory methods always pass fresh
		// literals.
		mSwitches[0] = switchOne;
		mSwitches[1] = switchTwo;
		mVideoFormat = videoFormat;
		mBtTimeout = btTimeout;
		mFilePrefix = filePrefix;
	}

	private CameraSettings(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. A change to one side
		// must be made to the other.
		switchPosition = in.readByte();
		mSwitches[0] = in.createIntArray();
		mSwitches[1] = in.createIntArray();
		mVideoFormat = in.readInt();
		mBtTimeout = in.readInt();
		mFilePrefix = in.readString();
		mCameraName = in.readString();
		mCuid = in.readString();
		long time = in.readLong();
		// Long.MIN_VALUE marks a null camera time.
		mCameraTime = time == Long.MIN_VALUE ? null : new Date(time);
		// The model is read first because the CameraInfo constructor takes it. The versions and
		// cuid are set afterwards.
		mCameraInfo = new CameraInfo(in.readInt());
		mCameraInfo.majorVersion = in.readInt();
		mCameraInfo.minorVersion = in.readInt();
		mCameraInfo.buildVersion = in.readInt();
		mCameraInfo.cuid = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order the Parcel constructor reads them.
		dest.writeByte(switchPosition);
		dest.writeIntArray(mSwitches[0]);
		dest.writeIntArray(mSwitches[1]);
		dest.writeInt(mVideoFormat);
		dest.writeInt(mBtTimeout);
		dest.writeString(mFilePrefix);
		dest.writeString(mCameraName);
		dest.writeString(mCuid);
		// Null is written as Long.MIN_VALUE. A real Date at that instant would therefore come back
		// as null.
		dest.writeLong(mCameraTime == null ? Long.MIN_VALUE : mCameraTime.getTime());
		dest.writeInt(mCameraInfo.modelNumber);
		dest.writeInt(mCameraInfo.majorVersion);
		dest.writeInt(mCameraInfo.minorVersion);
		dest.writeInt(mCameraInfo.buildVersion);
		dest.writeInt(mCameraInfo.cuid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A deep copy: no array, date or camera info is shared with this one.
	 */
	@Override
	public Object clone() {
		Parcel p = Parcel.obtain();
		try {
			writeToParcel(p, 0);
			// The parcel is rewound so the constructor reads from the first field. Recycle runs
			// even if reading throws.
			p.setDataPosition(0);
			return new CameraSettings(p);
		} finally {
			p.recycle();
		}
	}

	//****************************
	// Model defaults
	//****************************

	public static CameraSettings defaultSettingsGps() {
		// Values are in switch order: resolution index, quality, photo mode, exposure, sharpness,
		// metering, contrast, mic, external mic, beep, GPS, GPS rate, white balance. The two
		// switches differ only in resolution, 0 against 2.
		return new CameraSettings(CameraInfo.MODEL_GPS,
				new int[] { 0, 2, 3, 4, 2, 0, 5, 40, 40, 1, 1, 1, 0 },
				new int[] { 2, 2, 3, 4, 2, 0, 5, 40, 40, 1, 1, 1, 0 }, 1, 10, "FILE");
	}

	public static CameraSettings defaultSettingsPlus() {
		return new CameraSettings(CameraInfo.MODEL_PLUS,
				new int[] { 0, 2, 3, 4, 2, 0, 5, 40, 40, 1, 1, 1, 0 },
				new int[] { 2, 2, 3, 4, 2, 0, 5, 40, 40, 1, 1, 1, 0 }, 1, 10, "FILE");
	}

	public static CameraSettings defaultSettingsPlusTwo() {
		// Same as the Plus, except that switch 2 starts at resolution index 3.
		return new CameraSettings(CameraInfo.MODEL_PLUS_2,
				new int[] { 0, 2, 3, 4, 2, 0, 5, 40, 40, 1, 1, 1, 0 },
				new int[] { 3, 2, 3, 4, 2, 0, 5, 40, 40, 1, 1, 1, 0 }, 1, 10, "FILE");
	}

	public static CameraSettings defaultSettingsRoam1() {
		// Both switches are the same. GPS is off, the external mic is 0 and the Bluetooth timeout
		// is 0.
		return new CameraSettings(CameraInfo.MODEL_ROAM_1,
				new int[] { 1, 2, 3, 4, 2, 0, 5, 5, 0, 1, 0, 0, 0 },
				new int[] { 1, 2, 3, 4, 2, 0, 5, 5, 0, 1, 0, 0, 0 }, 1, 0, "FILE");
	}

	public static CameraSettings defaultSettingsRoam2() {
		return new CameraSettings(CameraInfo.MODEL_ROAM_2,
				new int[] { 0, 2, 3, 4, 2, 0, 5, 5, 0, 1, 0, 0, 0 },
				new int[] { 0, 2, 3, 4, 2, 0, 5, 5, 0, 1, 0, 0, 0 }, 1, 0, "FILE");
	}

	/**
	 * Puts back the model's defaults, keeping the camera name, CUID, camera time and camera info.
	 */
	public void resetToDefaultSettings() {
		CameraSettings defaults;
		// Any model number other than the first four, including an unknown one, gets the Roam 2
		// defaults.
		if (isContourGps()) {
			defaults = defaultSettingsGps();
		} else if (isContourPlusOne()) {
			defaults = defaultSettingsPlus();
		} else if (isContourPlusTwo()) {
			defaults = defaultSettingsPlusTwo();
		} else if (isRoamOne()) {
			defaults = defaultSettingsRoam1();
		} else {
			defaults = defaultSettingsRoam2();
		}
		// These are the fresh arrays from the factory, so nothing else holds them.
		mSwitches = defaults.mSwitches;
		mVideoFormat = defaults.mVideoFormat;
		mBtTimeout = defaults.mBtTimeout;
		mFilePrefix = defaults.mFilePrefix;
	}

	//****************************
	// Model
	//****************************

	public CameraInfo getCameraInfo() {
		return mCameraInfo;
	}

	public int getCameraModel() {
		return mCameraInfo.modelNumber;
	}

	public boolean isContourGps() {
		return getCameraModel() == CameraInfo.MODEL_GPS;
	}

	public boolean isContourPlusOne() {
		return getCameraModel() == CameraInfo.MODEL_PLUS;
	}

	public boolean isContourPlusTwo() {
		return getCameraModel() == CameraInfo.MODEL_PLUS_2;
	}

	public boolean isRoamOne() {
		return getCameraModel() == CameraInfo.MODEL_ROAM_1;
	}

	public boolean isRoamTwo() {
		return getCameraModel() == CameraInfo.MODEL_ROAM_2;
	}

	public boolean isRoamOrRoam2() {
		return isRoamOne() || isRoamTwo();
	}

	//****************************
	// Per-switch settings
	//****************************

	private int get(int item, int switchPos) {
		// switchPos must be 1 or 2. Any other value throws ArrayIndexOutOfBoundsException.
		return mSwitches[switchPos - 1][item];
	}

	private void set(int item, int value) {
		// Always writes the switch named by switchPosition.
		mSwitches[switchPosition - 1][item] = value;
	}

	/**
	 * @return the position in the model's resolution list, as FW_RTC.txt stores it (letter - 'A')
	 */
	public int getVideoResIndex(int switchPos) {
		return get(RES, switchPos);
	}

	public int getVideoResIndex() {
		return getVideoResIndex(switchPosition);
	}

	public void setVideoResByIndex(int index) {
		set(RES, index);
	}

	/**
	 * @return the camera's resolution code; {@link #VIDEO_RES_PHOTO} is photo mode on every model,
	 *         which is list position 7 on the Plus 2 and 4 on the others
	 */
	public int getVideoRes(int switchPos) {
		int index = getVideoResIndex(switchPos);
		if (isContourPlusTwo()) {
			// On the Plus 2, index 7 gives 4, indexes 4 to 6 give 5 to 7, and indexes 0 to 3 are
			// unchanged. For example, index 5 gives code 6.
			return index == 7 ? VIDEO_RES_PHOTO : (index >= VIDEO_RES_PHOTO ? index + 1 : index);
		}
		return index;
	}

	public int getQuality(int switchPos) {
		return get(QUALITY, switchPos);
	}

	public int getQuality() {
		return getQuality(switchPosition);
	}

	public void setQuality(int quality) {
		set(QUALITY, quality);
	}

	public int getPhotoMode(int switchPos) {
		return get(PHOTO, switchPos);
	}

	public void setPhotoMode(int photoMode) {
		set(PHOTO, photoMode);
	}

	private int[] getPhotoModes() {
		if (isContourPlusOne()) {
			return PHOTO_MODES_PLUS;
		} else if (isRoamTwo()) {
			return PHOTO_MODES_ROAM_TWO;
		}
		return PHOTO_MODES;
	}

	/**
	 * @return the position of the photo mode in the model's photo frequency list, 0 when it is not
	 *         in the list
	 */
	public int getPhotoModeIndex() {
		int[] modes = getPhotoModes();
		for (int i = 0; i < modes.length; i++) {
			// Compares the list entry with the current switch's stored seconds, not with an index.
			if (modes[i] == getPhotoMode(switchPosition)) {
				return i;
			}
		}
		return 0;
	}

	public void setPhotoModeByIndex(int index) {
		// The index must be within the model's list: 0 to 8, or 0 to 5 on the Plus and Roam 2.
		// Anything outside throws.
		setPhotoMode(getPhotoModes()[index]);
	}

	/**
	 * @return 0 to 8, the file's -4 to 4 shifted by 4
	 */
	public int getExposure(int switchPos) {
		return get(EXPOSURE, switchPos);
	}

	public void setExposure(int exposure) {
		set(EXPOSURE, exposure);
	}

	public int getSharpness(int switchPos) {
		return get(SHARPNESS, switchPos);
	}

	public void setSharpness(int sharpness) {
		set(SHARPNESS, sharpness);
	}

	/**
	 * @return 0=Center, 1=Average, 2=Spot
	 */
	public int getMeteringMode(int switchPos) {
		return get(METERING, switchPos);
	}

	public int getMeteringMode() {
		return getMeteringMode(switchPosition);
	}

	public void setMeteringMode(int meteringMode) {
		set(METERING, meteringMode);
	}

	public int getContrast(int switchPos) {
		return get(CONTRAST, switchPos);
	}

	public void setContrast(int contrast) {
		set(CONTRAST, contrast);
	}

	public int getInternalMic(int switchPos) {
		return get(MIC, switchPos);
	}

	public void setInternalMic(int level) {
		set(MIC, level);
	}

	public byte getExternalMic(int switchPos) {
		return (byte)get(EXT_MIC, switchPos);
	}

	public void setExternalMic(byte level) {
		set(EXT_MIC, level);
	}

	public boolean getBeep(int switchPos) {
		// Any nonzero stored value counts as on.
		return get(BEEP, switchPos) != 0;
	}

	public boolean getBeep() {
		return getBeep(switchPosition);
	}

	public void setBeep(boolean beep) {
		set(BEEP, beep ? 1 : 0);
	}

	public boolean getGps(int switchPos) {
		return get(GPS, switchPos) != 0;
	}

	public boolean getGps() {
		return getGps(switchPosition);
	}

	public void setGps(boolean gps) {
		set(GPS, gps ? 1 : 0);
	}

	/**
	 * @return the rate value, which is its position in the model's GPS rate list
	 */
	public byte getGpsRate(int switchPos) {
		return (byte)get(GPS_RATE, switchPos);
	}

	public int getGpsRateIndex() {
		// The stored value already is the list position, so no lookup is needed.
		return getGpsRate(switchPosition);
	}

	public void setGpsRate(byte rate) {
		set(GPS_RATE, rate);
	}

	public byte getWhiteBalance(int switchPos) {
		return (byte)get(WB, switchPos);
	}

	public byte getWhiteBalance() {
		return getWhiteBalance(switchPosition);
	}

	public void setWhiteBalance(byte whiteBalance) {
		set(WB, whiteBalance);
	}

	//****************************
	// Global settings
	//****************************

	/**
	 * @return 0=PAL, 1=NTSC
	 */
	public int getVideoFormat() {
		return mVideoFormat;
	}

	public void setVideoFormat(int videoFormat) {
		mVideoFormat = videoFormat;
	}

	public int getBtTimeout() {
		return mBtTimeout;
	}

	public void setBtTimeout(int minutes) {
		mBtTimeout = minutes;
	}

	public String getFilePrefix() {
		return mFilePrefix;
	}

	public void setFilePrefix(String filePrefix) {
		mFilePrefix = filePrefix;
	}

	public String getCameraName() {
		return mCameraName;
	}

	public void setCameraName(String cameraName) {
		mCameraName = cameraName;
	}

	public void setCuid(String cuid) {
		mCuid = cuid;
	}

	public void setCameraTime(Date cameraTime) {
		mCameraTime = cameraTime;
	}
}
