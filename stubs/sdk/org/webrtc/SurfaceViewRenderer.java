// Stand-in for WebRTC (not available here): a plain SurfaceView that shows no video.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
	public SurfaceViewRenderer(Context context) {
		super(context);
	}
}
