/*
 * A Playlist is immutable once built, since its constructor copies the tracks into an unmodifiable
 * list. Loader holds mutable fields that load fills from a versioned binary file and save writes
 * back; a Playlist is made from a loaded Loader, and a Loader from a Playlist in order to save it.
 * Expander gathers tracks from parallel arrays, and build turns them into a Playlist. Both helpers
 * carry a volatile state that another thread may set to CANCELLED to stop the work between tracks.
 */
package galvetor.com;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player's playlist: who it is (id, name, source, version, category, language) and its
 * tracks. A Loader reads and writes it in the app's private files; an Expander builds it from
 * the track arrays of the app's resources.
 */
public class Playlist {
    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id, name, source, category, language;
    public final int version;
    public final List<Track> tracks;

    private Playlist(String id, String name, String source, int version, String category, String language, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.version = version;
        this.category = category;
        this.language = language;
        // Copying first means later changes to a Loader's or Expander's list never reach this
        // playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    public Playlist(Loader loader, Context context) {
        // Takes the Loader's fields as they stand, so it belongs after a load that ended FINISHED.
        this(loader.id, loader.name, loader.source, loader.version, loader.category, loader.language, loader.tracks);
    }

    /** Reads a playlist from, or writes one to, the app's private files. */
    public static class Loader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written first in every file and checked on load, so a change of layout needs a new
         * number.
         */
        private static final int FILE_VERSION = 1;

        /**
         * volatile so a cancel set on another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        private String id = "", name = "", source = "", category = "", language = "";
        private int version;
        private final List<Track> tracks = new ArrayList<>();

        public Loader() {
        }

        public Loader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            source = playlist.source;
            version = playlist.version;
            category = playlist.category;
            language = playlist.language;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** FileNotFoundException when there is no such file; a cancel stops the read between tracks. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            // openFileInput reads from the app's private files directory and throws
            // FileNotFoundException when the file is absent.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The reads must follow save's writes field for field; any mismatch garbles every
                // field after it.
                if (in.readInt() != FILE_VERSION) throw new IOException("unknown playlist file " + filename);
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                source = in.readUTF();
                version = in.readInt();
                category = in.readUTF();
                language = in.readUTF();
                // A cancel during the loop leaves the tracks read so far in place, and the state
                // stays CANCELLED.
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // A failure after a cancel keeps CANCELLED, so callers see the cancel rather than
                // the error; the exception is rethrown either way.
                if (!isCancelled()) state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled()) state = LoaderState.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            // save overrides any cancel: it sets RUNNING and always writes every track.
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(FILE_VERSION);
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(name);
                out.writeUTF(source);
                out.writeInt(version);
                out.writeUTF(category);
                out.writeUTF(language);
                // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes,
                // which ends the save as FAILED.
                out.writeInt(tracks.size());
                for (Track t : tracks) {
                    out.writeUTF(t.file);
                    out.writeUTF(t.title);
                    out.writeUTF(t.description);
                    out.writeUTF(t.trackType);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.FINISHED;
        }
    }

    /** Builds a playlist from parallel arrays of track files, titles, descriptions and types. */
    public static class Expander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String source = "", category = "", language = "";
        public int version;
        private final String id, name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; a missing title, description or type is left empty. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Another call appends to the tracks already added; nothing resets them.
            if (!isCancelled()) state = ExpanderState.RUNNING;
            // files sets the track count: three files with two titles give a third track whose
            // title is empty.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return (values != null && i < values.length && values[i] != null) ? values[i] : "";
        }

        public Playlist build() {
            // A cancelled expander builds nothing and returns null, so callers must check the
            // result.
            if (isCancelled()) return null;
            state = ExpanderState.FINISHED;
            return new Playlist(id, name, source, version, category, language, tracks);
        }

        /**
         * The cancel is one-way, since addTracks and build never leave CANCELLED.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
