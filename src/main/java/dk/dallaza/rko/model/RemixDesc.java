/*
 * Holds one remix track's catalogue data together with mutable UI state such as the downloaded,
 * previewed, downloading and new flags. The constructor stores the fields and then derives three
 * display values: the simple SID name from sidPath, a dd/MM/yy date from publishDate, and a
 * one-line summary from subTune, duration and downloadCount. Only the summary depends on a mutable
 * field, so setDownloadCount rebuilds it; the other derived values keep their constructed form.
 * Two descriptors are equal when their rkoId matches.
 */
package dk.dallaza.rko.model;

import java.net.URLDecoder;

public class RemixDesc {
    private final long rkoId;
    private final int subTune;
    private int downloadCount;
    private final int ranking;
    private final String trackTitle;
    private final long publishDate;
    private final String arranger;
    private final String composer;
    private final String arrangerSite;
    private int rating;
    private final int box64Id;
    private final String sidPath;
    private final String duration;
    private final String downloadUrl;
    private final String sidSimpleName;
    /**
     * These flags are not taken by the constructor, so they start false and change only through
     * their setters; isNew is the one UI flag passed in.
     */
    private boolean downloaded;
    private String localFileName;
    private String formattedFileInfo;
    private String formattedDate;
    private boolean previewed;
    private boolean updated;
    private boolean isDownloading;
    private boolean isNew;


    public RemixDesc(long rkoId, int subTune, String downloadUrl, String trackTitle, long publishDate, String arranger, String composer, String arrangerSite, int rating, int box64Id, String sidPath, String duration, int downloadCount, int ranking, String localFileName, boolean isNew) {
        this.rkoId = rkoId;
        this.subTune = subTune;
        this.downloadUrl = downloadUrl;
        this.trackTitle = trackTitle;
        this.publishDate = publishDate;
        this.arranger = arranger;
        this.composer = composer;
        this.arrangerSite = arrangerSite;
        this.rating = rating;
        this.box64Id = box64Id;
        this.sidPath = sidPath;
        this.duration = duration;
        this.downloadCount = downloadCount;
        this.ranking = ranking;
        this.localFileName = localFileName;
        this.isNew = isNew;

        // The derived values are built last because they read the fields assigned above; calling
        // them earlier would meet null strings and a zero download count.
        this.sidSimpleName = sidSimpleNameFromPath();
        preFormatDate();
        preFormatFileInfo();
    }

    /**
     * Expects duration as HH:MM:SS. Drops the hour part when it is zero, then one leading zero, so
     * subTune 2, "00:04:32" and 150 downloads give "Subtune #2 / 4:32 min / 150 downloads", while
     * "01:02:03" is shown as "1:02:03".
     */
    private void preFormatFileInfo() {
        String duration;
        int hours = Integer.parseInt(this.duration.substring(0, 2));
        if (hours > 0) {
            duration = this.duration;
        } else {
            duration = this.duration.substring(3);
        }
        if (duration.charAt(0) == '0') {
            duration = duration.substring(1);
        }
        formattedFileInfo = String.format("Subtune #%s / %s min / %s downloads", subTune, duration, downloadCount);
    }

    /**
     * Reads publishDate as digits in yyyyMMdd order and needs at least eight of them; 20140315
     * becomes "15/03/14", keeping only the last two digits of the year.
     */
    private void preFormatDate() {
        String date = Long.toString(publishDate);
        String year = date.substring(2, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);
        formattedDate = day + "/" + month + "/" + year;
    }

    /**
     * Takes the text after the last '/', drops its last four characters, such as a ".sid"
     * extension, then trims and URL-decodes it, so "/X/Some_Tune.sid" yields "Some_Tune". A path
     * without '/' is used whole, since lastIndexOf gives -1 and the start becomes 0.
     */
    private String sidSimpleNameFromPath() {
        String relativePath = this.sidPath;
        String simpleSidPath = relativePath.substring(relativePath.lastIndexOf("/") + 1);
        String name = simpleSidPath.substring(0, simpleSidPath.length() - 4);
        return URLDecoder.decode(name.trim());
    }

    public long getRkoId() {
        return rkoId;
    }

    public int getSubTune() {
        return subTune;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public int getRanking() {
        return ranking;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public String getArranger() {
        return arranger;
    }

    public String getComposer() {
        return composer;
    }

    public String getArrangerSite() {
        return arrangerSite;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Until a local name is set, this returns the decoded last segment of downloadUrl instead.
     */
    public String getLocalFileName() {
        return localFileName != null ? localFileName : getRemoteFileName();
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public int getBox64Id() {
        return box64Id;
    }

    public String getSidPath() {
        return sidPath;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Splits HH:MM:SS and needs at least three parts; "00:04:32" gives (0*3600 + 4*60 + 32) * 1000
     * = 272000 ms.
     */
    public long getDurationAsMs() {
        String[] components = duration.split(":");
        return (Long.parseLong(components[0]) * 3600 + Long.parseLong(components[1]) * 60 + Long.parseLong(components[2])) * 1000;
    }

    public String getSidSimpleName() {
        return sidSimpleName;
    }

    /**
     * The same name with underscores shown as spaces, so "Some_Tune" becomes "Some Tune".
     */
    public String getSidSimpleDisplayName() {
        return sidSimpleName.replace('_', ' ');
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public String getFormattedFileInfo() {
        return formattedFileInfo;
    }

    public boolean isPreviewed() {
        return previewed;
    }

    public void setPreviewed(boolean previewed) {
        this.previewed = previewed;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * The count is part of formattedFileInfo, so the summary is rebuilt here; setting the field
     * alone would leave the shown count stale.
     */
    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;

        preFormatFileInfo();
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Last path segment of downloadUrl, URL-decoded so escapes such as %20 become characters.
     */
    public String getRemoteFileName() {
        return URLDecoder.decode(downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
    }

    /**
     * Identity is the rkoId alone; title, subtune and the UI flags take no part.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if (!(obj instanceof RemixDesc))
            return false;

        RemixDesc desc = (RemixDesc) obj;

        if (this.rkoId != desc.getRkoId()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return sidPath.hashCode();
    }
}
