package com.brivera.tgps.v2.acts;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.MyHandler;

                 /**
                  * KML export operation. mg_kmz turns on the KMZ flag and mg_kmlwyps turns on the
                  * following flag. mg_kml leaves both off, and the last flag is always false.
                  */
                 class Act_Tracks$19$4 extends Act_Tracks.TrackOperation {
						final Act_Tracks$19 this$1;
						private final String val$tn;
						private final int val$ID;

                         Act_Tracks$19$4( Act_Tracks$19 this$1, int val$ID, String val$tn)
                        {
                               super();
                               this.this$1 = this$1;
                               this.val$tn = val$tn;
                               this.val$ID = val$ID;
                         }

                         public int ExecuteOperation(TRACK r, String ExportFN, MyHandler BarMsgs)
                        {
                                 boolean KMZ = false;
                                if (val$ID == R.id.mg_kmz) KMZ = true;
                                return Act_Tracks.ExportTrack_KML( val$tn, r, ExportFN, BarMsgs, KMZ, val$ID == R.id.mg_kmlwyps, false);
                         }
                 }
