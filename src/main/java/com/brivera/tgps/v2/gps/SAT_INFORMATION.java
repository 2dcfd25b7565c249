package com.brivera.tgps.v2.gps;

/**
 * Per-satellite status; fields stay zero or false until filled.
 */
public class SAT_INFORMATION {
	public boolean InFix = false;
	public double Ele = 0; /// Elevation, in degrees
	public int Prn = 0; ///	PRN number
	public double Az = 0; /// Azimuth, in degrees
	public double Snr = 0; /// Signal to noise ratio in dB

	public boolean Almanac = false;
	public boolean Emepheris = false;
	
	/**
	 * Package-private, so only this package creates instances.
	 */
	SAT_INFORMATION() {		
	};

}
