/*
 * Maps a small sound index to a MIDI file on the classpath and to its MIME type. Callers check the
 * index with isValidIndex first, because the other two methods index the arrays directly and throw
 * ArrayIndexOutOfBoundsException outside 0..3.
 */
import java.io.InputStream;

public final class MidiResources {

	// MIDI file names, looked up by index.
	private final String[] soundFiles = { "house.mid", "select.mid",
			"correct.mid", "wrong.mid" };

	// MIME types for soundFiles (all MIDI).
	private final String[] mimeTypes = { "audio/midi", "audio/midi",
			"audio/midi", "audio/midi" };

	public final String getMimeType(int soundIndex) {
		if (mimeTypes == null) {
			return "audio/midi";
		} else {
			return mimeTypes[soundIndex];
		}
	}

	public final InputStream openResource(int soundIndex) {
		Class c = getClass();
		// The leading "/" makes the lookup absolute from the classpath root. getResourceAsStream
		// returns null when no such resource exists.
		return c.getResourceAsStream("/" + soundFiles[soundIndex]);
	}

	public final boolean isValidIndex(int soundIndex) {
		return 0 <= soundIndex
				&& soundIndex < soundFiles.length;
	}
}
