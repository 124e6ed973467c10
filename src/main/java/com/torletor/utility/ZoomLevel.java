/*
 * Maps a distance to a fractional zoom level by finding where the scaled distance falls in a
 * descending table of thresholds.
 */
package com.torletor.utility;

public class ZoomLevel
{
	public static float[] distanceLandMarks = { 591657550.500000f, 295828775.300000f,
		147914387.600000f, 73957193.820000f, 36978596.910000f,
		18489298.500000f, 9244649.300000f, 4622324.600000f, 2311162.300000f,
		1155581.100000f, 577790.560000f, 288895.277360f, 144447.638680f,
		72223.819340f, 36111.909670f, 18055.954835f, 9027.977418f,
		4513.988709f, 2256.994354f, 1128.497177f };
	
	/**
	 * Scales the distance by 100. The result stays 1 when the scaled value is above the first
	 * entry, is 20 at or below the last entry, and is interpolated in between. For example, 10000
	 * scales to 1000000, and the last entry not below it is index 9, so the result is 10 +
	 * (2311162.3 − 1000000) / 1155581.2 ≈ 11.13.
	 */
	public static float getZoomLevel(float distance)
	{
		distance = distance * 100;
		float zoomLevel = 1;
		for (int i = 0; i < distanceLandMarks.length; i++) {
			if (distance > distanceLandMarks[i])
				break;
			else {
				if (i == distanceLandMarks.length - 1 || i == 0)
					zoomLevel = i + 1;
				else {
					zoomLevel = i + 1 + (distanceLandMarks[i - 1] - distance)
							/ (distanceLandMarks[i - 1] - distanceLandMarks[i]);
				}
			}

		} 
		
		return zoomLevel;

	}
}
