/*
 * Each load starts its own thread that fetches the link, parses its lines into a MediaResult and
 * posts one result runnable to the main looper. The cancel flag belongs to the whole instance and
 * is checked only when that runnable runs, so a cancel after the fetch still suppresses the
 * results, and a cancelled loader stays cancelled for every later load.
 */
package galvetor.com;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a playlist link (m3u or pls) over HTTP off the main thread and reports on the main thread:
 * onPlaylistLoaded with its entries, or onLoadError with a severity and then onPlaylistLoaded with
 * no entries. A cancelled load reports only its error.
 */
final class MediaLoader {
    interface ResultListener {
        void onLoadError(String message, int severity);

        void onPlaylistLoaded(MediaResult result);
    }

    /** The link could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The load was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The link was read but names no audio. */
    static final int ERROR_NO_ENTRIES = -3;

    /**
     * Matches pls FileN= and TitleN= lines in any case; group 1 is the key and group 2 the value.
     */
    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)\\d+=(.*)");
    /**
     * Any other key=value line, such as NumberOfEntries=2, is skipped rather than read as a URL.
     */
    private static final Pattern PLS_KEY = Pattern.compile("\\w+=.*");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    void cancel() {
        cancelled = true;
    }

    void load(final String link, final ResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaResult result = new MediaResult();
                String error = null;
                int severity = 0;
                try {
                    read(link, result);
                    // A read that succeeds but finds no URLs is reported as ERROR_NO_ENTRIES, with
                    // the empty result.
                    if (result.isEmpty()) {
                        error = "No audio in " + link;
                        severity = ERROR_NO_ENTRIES;
                    }
                } catch (IOException e) {
                    error = "Unable to read " + link + ": " + e.getMessage();
                    severity = ERROR_UNREADABLE;
                }
                final String message = error;
                final int level = severity;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            listener.onLoadError("Cancelled: " + link, ERROR_CANCELLED);
                            return;
                        }
                        if (message != null) {
                            listener.onLoadError(message, level);
                        }
                        // After an error the listener still gets the result, partial or empty, so
                        // every load that is not cancelled ends in exactly one onPlaylistLoaded.
                        listener.onPlaylistLoaded(result);
                    }
                });
            }
        }, "MediaLoader").start();
    }

    /** m3u: one entry a line, titles from #EXTINF; pls: FileN= and TitleN= lines. */
    private static void read(String link, MediaResult result) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The body is always decoded as UTF-8, whatever charset the server names.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String title = "";
            // title carries an #EXTINF title to the next plain entry line and is then reset, so
            // one title never labels two entries.
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                Matcher pls = PLS_ENTRY.matcher(line);
                if (line.startsWith("#EXTINF:")) {
                    // The title is the text after the first comma: "#EXTINF:123,Song" gives
                    // "Song"; with no comma indexOf gives -1, substring(0) keeps the whole line.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (pls.matches() && pls.group(1).equalsIgnoreCase("file")) {
                    result.urls.add(resolve(link, pls.group(2).trim()));
                    // An empty placeholder keeps titles as long as urls until a TitleN line fills
                    // it.
                    result.titles.add("");
                } else if (pls.matches() && !result.titles.isEmpty()) {
                    // A TitleN line sets the title of the latest entry whatever its N, and one
                    // that comes before any entry is dropped.
                    result.titles.set(result.titles.size() - 1, pls.group(2).trim());
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !PLS_KEY.matcher(line).matches()) {
                    result.urls.add(resolve(link, line));
                    result.titles.add(title);
                    title = "";
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String resolve(String link, String entry) throws IOException {
        // An entry with a scheme is kept as is, and a relative one resolves against the link:
        // song.mp3 in a link ending /lists/a.m3u becomes the same path ending /lists/song.mp3.
        return Uri.parse(entry).getScheme() != null ? entry : new URL(new URL(link), entry).toString();
    }
}
