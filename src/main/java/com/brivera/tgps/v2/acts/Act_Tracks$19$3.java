package com.brivera.tgps.v2.acts;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.MyHandler;

                 /**
                  * GPX export operation. The menu ID picks the variant: mg_gpxr calls
                  * ExportTrack_GPXR and any other ID calls ExportTrack_GPXT. Both receive val$tn
                  * first.
                  */
                 class Act_Tracks$19$3 extends Act_Tracks.TrackOperation {
						final Act_Tracks$19 this$1;
						private final String val$tn;
						private final int val$ID;

                         Act_Tracks$19$3( Act_Tracks$19 this$1, int val$ID, String val$tn)
                        {
                               super();
                               this.this$1 = this$1;
                               this.val$tn = val$tn;
                               this.val$ID = val$ID;
                         }

                         public int ExecuteOperation(TRACK r, String ExportFN, MyHandler BarMsgs)
                        {
                                return val$ID == R.id.mg_gpxr ? Act_Tracks.ExportTrack_GPXR( val$tn, r, ExportFN, BarMsgs) : Act_Tracks.ExportTrack_GPXT( val$tn, r, ExportFN, BarMsgs);
                         }
                 }
