package com.brivera.tgps.v2.acts;

import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.MyHandler;

                 /**
                  * Export operation that writes the track in TXT format to ExportFN and returns
                  * the result of ExportTrack_TXT unchanged.
                  */
                 class Act_Tracks$19$2 extends Act_Tracks.TrackOperation {
						final Act_Tracks$19 this$1;

                         Act_Tracks$19$2( Act_Tracks$19 this$1 )
                        {
                               super();
                               this.this$1 = this$1;
                         }

                         public int ExecuteOperation(TRACK r, String ExportFN, MyHandler BarMsgs)
                        {
                                return Act_Tracks.ExportTrack_TXT(r, ExportFN, BarMsgs);
                         }
                 }
