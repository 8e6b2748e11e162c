/*
 * Holds a camera's model number, version numbers and cuid in public mutable fields, and renders
 * them as a brace-wrapped block of quoted keys.
 */
package com.obvato.api;

public class CameraInfo {

	/**
	 * Model codes stored in modelNumber; the values are not contiguous, so compare against these
	 * constants instead of treating them as a range.
	 */
	public static final int MODEL_GPS	 = 0;
	public static final int MODEL_PLUS	 = 1;
	public static final int MODEL_PLUS_2 = 2;
	public static final int MODEL_ROAM_1 = 100;
	public static final int MODEL_ROAM_2 = 101;
	
	public int modelNumber;
	public int majorVersion;
	public int minorVersion;
	public int buildVersion;
	public int cuid;
	
	public CameraInfo() {
	}
	
	public CameraInfo(int pModelNumber) {
		modelNumber = pModelNumber;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		sb.append("\"modelNumber\"" + " : " + modelNumber + ",\n");
		sb.append("\"majorVersion\"" + " : " + majorVersion + ",\n");
		sb.append("\"minorVersion\"" + " : " + minorVersion + ",\n");
		sb.append("\"buildVersion\"" + " : " + buildVersion + ",\n");
		sb.append("\"cuid\"" + " : " + cuid + ",\n");
		sb.append('}');
		return sb.toString();
	}
	
}
