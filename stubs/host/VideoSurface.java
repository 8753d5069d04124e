// Stand-in for the screen behind a VideoView: it replaces Robolectric's VideoView shadow so that the real
// VideoView runs on the decoder stand-in, and gives the view its surface when it is attached, as a screen would.
package host;

import android.view.SurfaceHolder;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class VideoSurface extends ShadowSurfaceView {
	@Override
	@Implementation
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}
}
