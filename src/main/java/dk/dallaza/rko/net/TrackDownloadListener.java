/*
 * Callbacks ending a track download: success with its file path, or abort with a reason.
 */
package dk.dallaza.rko.net;

import dk.dallaza.rko.model.RemixDesc;

public interface TrackDownloadListener {
    void onTrackDownloaded(RemixDesc remix, String filePath);
    void onTrackDownloadAborted(RemixDesc remix, String error);
}
