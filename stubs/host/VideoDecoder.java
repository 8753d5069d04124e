// Stand-in for the device's video decoder, which only real hardware has: Robolectric's MediaPlayer and
// MediaMetadataRetriever shadows are told each file's length, a plain one millisecond per byte of the file.
// Its MediaPlayer keeps the playback parameters it is given, and every picture is 352 by 288 (CIF).
package host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public final class VideoDecoder {
	private VideoDecoder() {
	}

	/** Lets every MediaPlayer open the files on this host. */
	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			File file = new File(name.startsWith("file:") ? Uri.parse(name).getPath() : name);
			return new ShadowMediaPlayer.MediaInfo(file.isFile() ? (int) file.length() : -1, 0);
		});
	}

	/** Reads one file for the retriever; returns its length in milliseconds. */
	public static int load(File file) {
		int duration = (int) file.length();
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
		return duration;
	}

	/** The decoder's MediaPlayer, registered in robolectric.properties. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		private PlaybackParams mParams = new PlaybackParams().setSpeed(1.0f);

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			mParams = params;
		}

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return mParams;
		}

		@Override
		@Implementation
		protected int getVideoWidth() {
			return 352;
		}

		@Override
		@Implementation
		protected int getVideoHeight() {
			return 288;
		}
	}
}
