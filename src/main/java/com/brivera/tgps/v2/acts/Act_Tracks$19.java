package com.brivera.tgps.v2.acts;

import android.content.Context;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.Func;

                 /**
                  * Runs once a track has loaded for export. The menu ID picks the file extension
                  * and the export operation.
                  */
                 class Act_Tracks$19 extends Act_Tracks.TrackLoaded {
						private final Context val$ct;
						private final Context val$ccc;
						private final int val$ID;
						private final Act_Tracks.TrackFinish val$TS;
						private final String val$tn;
						Act_Tracks$19( Context ct, int i, Context ct2, Act_Tracks.TrackFinish trackFinish, String tn)
                        {
                               super();
                               this.val$ct = ct;
                               this.val$ID = i;
                               this.val$ccc = ct2;
                               this.val$TS = trackFinish;
                               this.val$tn = tn;
                         }

                        @Override public void OnLoad(TRACK r)
                        {
                                 // A null track cancels through val$ct and exports nothing.
                                 if (r == null) {
                                        Func.Cancel( val$ct);
                                } else {
                                         // The exported track is Act_Tracks.NewlyLoadedTrack, not
                                         // r. The static is read and cleared so that each loaded
                                         // track is used only once.
                                         TRACK TT =  Act_Tracks.NewlyLoadedTrack;
                                         Act_Tracks.NewlyLoadedTrack = null;

                                         Act_Tracks.TrackOperation TOP = null;

                                        // Each branch builds a unique, time-based name under the
                                        // export root with its own extension. If no branch
                                        // matches, TOP stays null and the previous
                                        // ExportedFileName is passed on.
                                        if ( val$ID == R.id.mg_loc) {
                                                 Act_Tracks.ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".loc");
                                                 TOP = new Act_Tracks$19$1( this);
                                        }

                                        if ( val$ID == R.id.mg_txt) {
                                                 Act_Tracks.ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".txt");
                                                 TOP = new Act_Tracks$19$2( this);
                                        }

                                        if ( val$ID == R.id.mg_gpxr ||  val$ID == R.id.mg_gpxt) {
                                                 Act_Tracks.ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".gpx");
                                                 TOP = new Act_Tracks$19$3( this,  val$ID,  val$tn);
                                        }

                                        if ( val$ID == R.id.mg_kml ||  val$ID == R.id.mg_kmz ||  val$ID == R.id.mg_kmlwyps) {
                                                if ( val$ID == R.id.mg_kmz) {
                                                         Act_Tracks.ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".kmz");
                                                } else {
                                                         Act_Tracks.ExportedFileName = Func.UniqueNameTime(Func.GetExportRoot().toString(), "", ".kml");
                                                 }

                                                 TOP = new Act_Tracks$19$4( this,  val$ID,  val$tn);
                                         }

                                         // The title strings come from val$ccc, while val$ct is
                                         // the context the operation runs with.
                                         Act_Tracks.BeginTrackExecuteOperation(TT,  val$ct,  val$ccc.getString(R.string.export),  val$ccc.getString(R.string.exporting), Act_Tracks.ExportedFileName, true,  val$TS, TOP);
                                 }
                         }
                 }
