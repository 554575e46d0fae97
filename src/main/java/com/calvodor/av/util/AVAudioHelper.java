/*
 * Plays one looping ring at a time through a single shared MediaPlayer. The in-call ring uses the
 * ring stream and the out-call ringback uses the voice-call stream, each taken from the AV
 * manager's setting or the system default. Both methods synchronize on the singleton, and
 * startRingTone stops and releases any previous player first.
 */
package com.calvodor.av.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

/** Plays the ring tones chosen in the AV settings (or the device's default ring) and stops them. */
public class AVAudioHelper {
	private static final String TAG = AVAudioHelper.class.getSimpleName();
	/** Ringback while an outgoing call waits. */
	public static final int RING_OUTCALL = 1;
	/** Ring of an incoming call. */
	public static final int RING_INCALL = 2;

	private static final AVAudioHelper INSTANCE = new AVAudioHelper();
	private MediaPlayer mPlayer;

	public static AVAudioHelper getInstance() {
		return INSTANCE;
	}

	public synchronized void startRingTone(int type) {
		// Stopping first keeps at most one player alive, so a second start replaces the ring that
		// is playing.
		stopAudioPlayer();
		String ring = type == RING_INCALL ? RKCloudAVManagerImpl.getInstance().getInCallRing()
				: RKCloudAVManagerImpl.getInstance().getOutCallRing();
		// An empty setting falls back to a system default: the ringtone for an incoming call, the
		// notification sound for the outgoing ringback.
		Uri uri = TextUtils.isEmpty(ring) ? RingtoneManager.getDefaultUri(
				type == RING_INCALL ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(ring);
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(type == RING_INCALL ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
			mPlayer.setDataSource(RKCloud.getContext(), uri);
			mPlayer.setLooping(true);
			// prepare is synchronous and blocks until the source is ready; a failure in any step
			// here lands in the catch.
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			RKCloudLog.w(TAG, "startRingTone--can not play " + uri + ", info=" + e.getMessage());
			// On failure the half-built player is stopped, released and mPlayer set back to null.
			stopAudioPlayer();
		}
	}

	public synchronized void stopAudioPlayer() {
		if (mPlayer != null) {
			try {
				// stop throws IllegalStateException when the player is in a state that cannot
				// stop, for example after a failed prepare; the player is released after logging
				// either way.
				mPlayer.stop();
			} catch (IllegalStateException e) {
				RKCloudLog.w(TAG, "stopAudioPlayer--info=" + e.getMessage());
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
