package com.brivera.tgps.v2.util;

/**
 * The Greek grid (UTMMode 2) written with its axis label, e.g. "A 512345.67".
 */
public class GR87_2
{
	/**
	 * label, delim, then value in metres to two decimals (cm).
	 */
	public static String Official(double value, String label, char delim)
	{
		return label + delim + String.format("%.2f", value);
	}
}
