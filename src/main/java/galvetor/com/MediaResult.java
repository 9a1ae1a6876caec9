/*
 * Keeps urls and titles as parallel lists of equal length, filled by MediaLoader; a result without
 * URLs counts as empty.
 */
package galvetor.com;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a playlist link: their audio URLs and, where the link gives them, titles.
 */
final class MediaResult {
    final List<String> urls = new ArrayList<>();
    final List<String> titles = new ArrayList<>();

    boolean isEmpty() {
        return urls.isEmpty();
    }
}
