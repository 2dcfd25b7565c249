/*
 * Decodes NMEA GPS sentences into shared static state. Parse splits text into lines, and
 * ParseSentence picks a parser by the $GPRMC, $GPGGA, $GPVTG, $GPGSV or $GPGSA tag. Each parser
 * writes straight into CurrentRMC, CurrentGGA, CurrentVTG, PRNFix or the GSV buffers, using one
 * field-counting scheme over a comma tokenizer so that empty fields still advance the index. GSV
 * sentences are buffered until the last one of a set arrives and are then decoded together. Each
 * satellite is marked InFix when the most recent GSA listed it, so a GSA must be parsed before a
 * GSV set completes for those marks to appear.
 */
package com.brivera.tgps.v2.util;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class Nmea {

	/*
	 * Defines
	 */

	static public class GPS_GGA {
		public boolean					Validity;
		public double					x, y, z;
		public double					HDOP, MSL;
		public long			Time;
	}

	/**
	 * Filled by ParseRMC with the same x/y convention as GPS_GGA; Validity follows the A status
	 * letter.
	 */
	static public class GPS_RMC {
		public boolean					Validity;
		public double					x, y;
		public double					SpeedKN;
		public double					Bearing, MagVar;
		public long			Time;
	}

	/**
	 * Filled by ParseVTG from its odd-numbered fields; the even fields between them hold unit
	 * letters.
	 */
	static public class GPS_VTG {
		public double					TrueTrackDeg, MagTrackDeg,
										SpeedKN, SpeedKM;
	}

	/**
	 * One entry per four-field group decoded by ParseGSVFull; InFix is true when PRN also appears
	 * in PRNFix.
	 */
	static public class ALL_SAT_INFO {
		int									PRN;
		double								ELE, AZI, SNR;
		boolean								InFix;
	}

	static public class FIX_SAT_INFO {
		int									PRN;
	}

	/*
	 * Vars & Dars
	 */

	public static String LastNmeaString = null;
	public static GPS_GGA CurrentGGA = new GPS_GGA();
	public static GPS_RMC CurrentRMC = new GPS_RMC();
	public static GPS_VTG CurrentVTG = new GPS_VTG();
	/**
	 * Rebuilt from scratch by ParseGSVFull each time a GSV set completes.
	 */
	static ArrayList<ALL_SAT_INFO> AllSat = new ArrayList<ALL_SAT_INFO>(0);
	/**
	 * Raw sentences of the GSV set being collected; cleared when a sentence numbered 1 arrives.
	 */
	static ArrayList<String> AllGSV = new ArrayList<String>(0);
	/**
	 * Replaced by each ParseGSA call and read by ParseGSVFull to set InFix.
	 */
	static ArrayList<FIX_SAT_INFO> PRNFix = new ArrayList<FIX_SAT_INFO>(0);

	/*
	 * Funcs
	 */

	public static double NMEAStringToCoord(String s) {
		double dRet = 0;

		try {
			if (s == null) {
				return 0;
			}
			StringTokenizer st = new StringTokenizer(s, ".");
			if (st.countTokens() != 2) {
				return 0;
			}
			String Left = st.nextToken();
			st.nextToken();

			int DEG = 0;
			double MI = 0;

			if (Left.length() == 5) {
				DEG = Integer.valueOf(Left.substring(0, 3)); // x
				MI = Double.valueOf(s.substring(3)); // rest
			}
			if (Left.length() == 4) {
				DEG = Integer.valueOf(Left.substring(0, 2)); // x
				MI = Double.valueOf(s.substring(2)); // rest
			}
			if (Left.length() == 3) {
				DEG = Integer.valueOf(Left.substring(0, 1)); // x
				MI = Double.valueOf(s.substring(1)); // rest
			}

			dRet = DEG + MI / 60;
		} catch (Throwable t) {
			dRet = 0;
		}

		return dRet;
	}

	/**
	 * Builds a millisecond timestamp for today's local date at the given time of day.
	 * Date.getMonth is zero-based, like the month argument of Calendar.set, so it is passed
	 * through unchanged.
	 */
	public long GetStamp(int nHours, int nMinutes, int nSeconds) {
		GregorianCalendar g = new GregorianCalendar();
		long nMonth, nYear, nDay;

		long now = System.currentTimeMillis();
		g.setTimeInMillis(now);

		nDay = g.getTime().getDate();
		nMonth = g.getTime().getMonth();
		// Date.getYear() counts from 1900
		nYear = g.getTime().getYear() + 1900;

		g.set((int) nYear, (int) nMonth, (int) nDay, nHours,
				nMinutes, nSeconds);

		return g.getTimeInMillis();
	}

	/**
	 * Index i counts fields: 0 tag, 1 time, 2 latitude, 3 N/S, 4 longitude, 5 E/W, 6 fix quality,
	 * 8 HDOP, 9 altitude, 11 geoid separation. A field left empty is not assigned, so the previous
	 * value stays.
	 */
	public static boolean ParseGGA(String x) {

		try {

			StringTokenizer st = new StringTokenizer(x, ",", true);
			int ntk = st.countTokens();
			String s = "";

			int i = -1;
			boolean PrevMatchC = false;
			for (int ij = 0; ij < ntk; ij++) {
				s = st.nextToken();
				if (s == null) {
					continue;
				}

				// Commas come back as tokens. The first comma after a value only sets PrevMatchC,
				// a second comma in a row means the field between them was empty and advances i,
				// and each value advances i. So in "$GPGGA,,4807.038" the latitude still lands at
				// index 2.
				if (s.matches(",")) {
					if (PrevMatchC) {
						i++;
					} else {
						PrevMatchC = true;
					}
					continue;
				} else {
					PrevMatchC = false;
					i++;
				}

				// Fields 0 and 1, the tag and the UTC time, are not stored.
				if (i == 0) {
					continue;
				}
				if (i == 1) {
					continue;
				}

				try {
					if (i == 2) {
						CurrentGGA.y = NMEAStringToCoord(s);
					}
					if (i == 3) {
						// This only negates whatever y holds after field 2, so it relies on the
						// latitude coming first.
						if (s.matches("S") || s.matches("s")) {
							CurrentGGA.y = -CurrentGGA.y;
						}
					}
					if (i == 4) {
						CurrentGGA.x = NMEAStringToCoord(s);
					}
					if (i == 5) {
						if (s.matches("W") || s.matches("w")) {
							CurrentGGA.x = -CurrentGGA.x;
						}
					}
					if (i == 6) {
						if (s.matches("1") || s.matches("2")) {
							CurrentGGA.Validity = true;
						} else {
							CurrentGGA.Validity = false;
						}
					}
					if (i == 8) {
						CurrentGGA.HDOP = Func.dv(s);
					}
					if (i == 9) {
						CurrentGGA.z = Func.dv(s);
					}
					if (i == 11) {
						CurrentGGA.MSL = Func.dv(s);
					}
				} catch (Throwable e) {
					// A failure in any field returns false, but fields assigned before it keep
					// their new values.
					return false;
				}

			}

			return true;
		} catch (Throwable e) {
		}

		// A null sentence makes the tokenizer throw, which ends here as false.
		return false;
	}

	/**
	 * Reads fields in RMC order: 2 is the status letter, 3 to 6 are position and hemispheres, 7 is
	 * speed in knots, 8 is course and 10 is magnetic variation. Field 9 and anything after 10 are
	 * not read. Counting and failure handling match ParseGGA.
	 */
	public static boolean ParseRMC(String x) {

		try {
			StringTokenizer st = new StringTokenizer(x, ",", true);
			int ntk = st.countTokens();
			String s = "";

			int i = -1;
			boolean PrevMatchC = false;
			for (int ij = 0; ij < ntk; ij++) {
				s = st.nextToken();
				if (s == null) {
					continue;
				}

				if (s.matches(",")) {
					if (PrevMatchC) {
						i++;
					} else {
						PrevMatchC = true;
					}
					continue;
				} else {
					PrevMatchC = false;
					i++;
				}

				if (i == 0) {
					continue;
				}
				if (i == 1) {
					continue;
				}

				try {
					if (i == 2) {
						if (s.matches("A") || s.matches("a")) {
							CurrentRMC.Validity = true;
						} else {
							CurrentRMC.Validity = false;
						}
					}
					if (i == 3) {
						CurrentRMC.y = NMEAStringToCoord(s);
					}
					if (i == 4) {
						if (s.matches("S") || s.matches("s")) {
							CurrentRMC.y = -CurrentRMC.y;
						}
					}
					if (i == 5) {
						CurrentRMC.x = NMEAStringToCoord(s);
					}
					if (i == 6) {
						if (s.matches("W") || s.matches("w")) {
							CurrentRMC.x = -CurrentRMC.x;
						}
					}
					if (i == 7) {
						CurrentRMC.SpeedKN = Func.dv(s);
					}
					if (i == 8) {
						CurrentRMC.Bearing = Func.dv(s);
					}
					if (i == 10) {
						CurrentRMC.MagVar = Func.dv(s);
					}
				} catch (Throwable e) {
					return false;
				}

			}

			return true;
		} catch (Throwable e) {
		}

		return false;
	}

	/**
	 * Reads only fields 1, 3, 5 and 7: true track, magnetic track, knots and km/h. The tag at
	 * field 0 needs no skip because nothing is assigned for it.
	 */
	public static boolean ParseVTG(String x) {

		try {
			StringTokenizer st = new StringTokenizer(x, ",", true);
			int ntk = st.countTokens();
			String s = "";

			int i = -1;
			boolean PrevMatchC = false;
			for (int ij = 0; ij < ntk; ij++) {
				s = st.nextToken();
				if (s == null) {
					continue;
				}

				if (s.matches(",")) {
					if (PrevMatchC) {
						i++;
					} else {
						PrevMatchC = true;
					}
					continue;
				} else {
					PrevMatchC = false;
					i++;
				}

				try {
					if (i == 1) {
						CurrentVTG.TrueTrackDeg = Func.dv(s);
					}
					if (i == 3) {
						CurrentVTG.MagTrackDeg = Func.dv(s);
					}
					if (i == 5) {
						CurrentVTG.SpeedKN = Func.dv(s);
					}
					if (i == 7) {
						CurrentVTG.SpeedKM = Func.dv(s);
					}
				} catch (Throwable e) {
					return false;
				}

			}

			return true;
		} catch (Throwable e) {
		}

		return false;
	}

	/**
	 * Rebuilds AllSat from every buffered sentence. Starting at field 3, each run of four fields
	 * fills one entry, which is added only when its fourth field is read, so a trailing partial
	 * group is dropped. For example, field 7 gives iT 4 and jx 0, which opens a second entry. An
	 * exception in any sentence returns false, leaving AllSat with only the entries completed so
	 * far.
	 */
	public static boolean ParseGSVFull() {
		AllSat.clear();

		for (int ji = 0; ji < AllGSV.size(); ji++) {
			String x = AllGSV.get(ji);

			try {
				StringTokenizer st = new StringTokenizer(x, ",", true);
				int ntk = st.countTokens();
				String s = "";

				int i = -1;
				boolean PrevMatchC = false;
				ALL_SAT_INFO a = null;
				for (int ij = 0; ij < ntk; ij++) {
					s = st.nextToken();

					if (s == null) {
						continue;
					}

					if (s.matches(",")) {
						if (PrevMatchC) {
							i++;
						} else {
							PrevMatchC = true;
						}
						continue;
					} else {
						PrevMatchC = false;
						i++;
					}

					if (i == 0) {
						continue;
					}
					if (i == 1) {
						continue;
					}
					if (i == 2) {
						continue;
					}
					if (i < 3) {
						continue;
					}

					int iT = i - 3;

					// Each satellite takes four fields: PRN, elevation, azimuth, SNR
					int jx = iT % 4;

					if (jx == 0) {
						a = new ALL_SAT_INFO();
						a.PRN = Func.iv(s);

						a.InFix = false;
						// InFix reflects the PRNFix list from whichever GSA was parsed last before
						// this set finished.
						for (int jjj = 0; jjj < PRNFix.size(); jjj++) {
							FIX_SAT_INFO ff = PRNFix.get(jjj);
							if (ff.PRN == a.PRN) {
								a.InFix = true;
							}
						}

					}

					if (jx == 1) {
						a.ELE = Func.iv(s);
					}
					if (jx == 2) {
						a.AZI = Func.iv(s);
					}

					if (jx == 3) {
						a.SNR = Func.iv(s);
						AllSat.add(a);
					}
				}

			} catch (Throwable e) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Returns 0 on error, 1 when the sentence was buffered but the set is not yet complete (or it
	 * had no sentence number), and 2 when its sentence number equals the total. For
	 * "$GPGSV,3,1,..." nSent is 3 and nThis is 1, so the buffer is cleared, this line is stored
	 * and 1 is returned. "$GPGSV,3,3,..." returns 2, which makes ParseSentence decode the whole
	 * set.
	 */
	public static int ParseGSV(String x) {

		try {
			StringTokenizer st = new StringTokenizer(x, ",", true);
			int ntk = st.countTokens();
			String s = "";
			int nSent = 0, nThis = 0;

			int i = -1;
			boolean PrevMatchC = false;
			for (int ij = 0; ij < ntk; ij++) {
				s = st.nextToken();
				if (s == null) {
					continue;
				}

				if (s.matches(",")) {
					if (PrevMatchC) {
						i++;
					} else {
						PrevMatchC = true;
					}
					continue;
				} else {
					PrevMatchC = false;
					i++;
				}

				if (i == 0) {
					continue;
				}

				try {
					if (i == 1) {
						nSent = Func.iv(s);
					}
					if (i == 2) {
						nThis = Func.iv(s);
						if (nThis == 1) {
							AllGSV.clear();
						}
						// The whole raw sentence is stored because ParseGSVFull tokenizes it again
						// later; the method returns as soon as field 2 is read.
						AllGSV.add(new String(x));
						return nThis == nSent ? 2 : 1;
					}
				} catch (Throwable e) {
					return 0;
				}

			}

			return 1;
		} catch (Throwable e) {
		}

		return 0;
	}

	/**
	 * Collects the non-zero satellite numbers in fields 3 to 14; fields 1 and 2 and anything past
	 * 14 are ignored.
	 */
	public static boolean ParseGSA(String x) {

		try {
			StringTokenizer st = new StringTokenizer(x, ",", true);
			int ntk = st.countTokens();
			String s = "";

			// Cleared before parsing, so a sentence that fails leaves only the PRNs read before
			// the failure.
			PRNFix.clear();
			int i = -1;
			boolean PrevMatchC = false;
			for (int ij = 0; ij < ntk; ij++) {
				s = st.nextToken();
				if (s == null) {
					continue;
				}

				if (s.matches(",")) {
					if (PrevMatchC) {
						i++;
					} else {
						PrevMatchC = true;
					}
					continue;
				} else {
					PrevMatchC = false;
					i++;
				}

				if (i == 0) {
					continue;
				}
				if (i == 1) {
					continue;
				}

				if (i == 2) {
					continue;
				}
				if (i < 3) {
					continue;
				}
				if (i > 14) {
					continue;
				}

				try {
					int prn = Func.iv(s);
					if (prn != 0) {
						FIX_SAT_INFO fst = new FIX_SAT_INFO();
						fst.PRN = prn;
						PRNFix.add(fst);
					}
				} catch (Throwable e) {
					return false;
				}

			}

			return true;
		} catch (Throwable e) {
		}

		return false;
	}

	/**
	 * Stops at the first line for which ParseSentence returns false, leaving later lines unread.
	 * ParseSentence also returns false for any tag it does not handle, so one unrecognised
	 * sentence type ends the batch.
	 */
	public static boolean Parse(String x) {
		if (x == null) {
			return false;
		}
		if (x.length() == 0) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(x, "\n");
		int ntk = st.countTokens();
		if (ntk == 0) {
			return false;
		}

		for (int i = 0; i < ntk; i++) {
			String xx = st.nextToken();
			if (!ParseSentence(xx)) {
				return false;
			}
		}

		return true;
	}

	public static boolean ParseSentence(String x) {
		LastNmeaString = new String(x);

		if (x == null) {
			return false;
		}
		if (x.length() == 0) {
			return false;
		}

		boolean rc = false;
		// Tags are matched with contains in the order RMC, GGA, VTG, GSV, GSA, and the first hit
		// decides; any other sentence leaves rc false.
		if (x.contains("$GPRMC")) {
			// do RMC stuff
			rc = ParseRMC(x);
		} else if (x.contains("$GPGGA")) {
			// do GGA stuff
			rc = ParseGGA(x);
		} else if (x.contains("$GPVTG")) {
			// do VTG stuff
			rc = ParseVTG(x);
		} else if (x.contains("$GPGSV")) {
			// do GSV stuff
			int p = ParseGSV(x);
			// 0 means the GSV failed, 1 means it was buffered, and 2 means the set is complete and
			// is decoded now.
			if (p == 0) {
				rc = false;
			} else if (p == 1) {
				rc = true;
			} else if (p == 2) {
				rc = ParseGSVFull();
			}
		} else if (x.contains("$GPGSA")) {
			// do GSA stuff
			rc = ParseGSA(x);
		}
		return rc;
	}

}
