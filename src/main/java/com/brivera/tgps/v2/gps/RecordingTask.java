package com.brivera.tgps.v2.gps;

import android.media.MediaRecorder;

/**
 * The setter order is source, format, encoder, then file, which MediaRecorder requires before
 * prepare. A failure of prepare or start leaves the waypoint without a voice note.
 */
class RecordingTask implements Runnable {
	private final WAYPOINT wu;
	
	public RecordingTask(WAYPOINT waypoint) {
		wu=waypoint;
	}

	@Override
	public void run() {
		PoiCapturing.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		PoiCapturing.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		PoiCapturing.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		PoiCapturing.recorder.setOutputFile(wu.wav);
		try {
			PoiCapturing.recorder.prepare();
			PoiCapturing.recorder.start();
		} catch (Throwable e) {
			wu.wav=null;
		}
	}
}
