package com.galratix.asdk.core.anystore.download;

/**
 * Holds the settings for one download; DownloadRequestFactory fills it, and DownloadClient and
 * DownloadObserver read it. It performs no work by itself.
 */
public class DownloadRequest {

    /**
     * Reports success or failure for a request and passes that request back, so one listener can
     * serve several requests and tell them apart.
     */
    public interface DownloadRequestListener {

        void downloadSuccess(DownloadRequest request);

        void downloadFailed(DownloadRequest request);
    }

    /**
     * The download source; DownloadClient compares it with exact equals to find a URL that is
     * already downloading.
     */
    private String url;
    private String appUrl;
    /**
     * DownloadObserver matches on this only when appId is null; findDownloadTasksFromContentId
     * also matches on it.
     */
    private String contentId;
    private String productId;
    private String title;
    /**
     * The name of the file inside downloadDirPath. DownloadClient joins the two to test whether
     * the file already exists, and DownloadObserver compares the name with the path of each modify
     * event.
     */
    private String fileName;
    private String downloadDirPath;
    private Object object;
    /**
     * Separate from the ids that DownloadClient gives tasks through getNewId.
     */
    private long id;
    private String licenseUID;
    private boolean isAdult;
    private boolean isOlg;
    private boolean isUpdExt;
    /**
     * When this is non-null, DownloadObserver matches on it instead of on contentId.
     */
    private String appId;

    private DownloadRequestListener listener;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getContentId() {
        return this.contentId;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadDirPath() {
        return this.downloadDirPath;
    }

    public void setDownloadDirPath(final String downloadDirPath) {
        this.downloadDirPath = downloadDirPath;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DownloadRequestListener getListener() {
        return this.listener;
    }

    /**
     * ダウンロード完了リスナーオブジェクトを登録します。
     * @param listener 登録するダウンロード完了リスナー
     */
    public void setListener(DownloadRequestListener listener) {
        this.listener = listener;
    }

    public void setLicenseUID(String licenseUID) {
        this.licenseUID = licenseUID;
    }

    public String getLicenseUID() {
        return licenseUID;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isAdult() {
        return isAdult;
    }

    public void setAdult(boolean isAdult) {
        this.isAdult = isAdult;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public boolean isOlg() {
        return isOlg;
    }

    public void setOlg(boolean olg) {
        this.isOlg = olg;
    }

    public boolean isUpdExt() {
        return isUpdExt;
    }

    public void setUpdExt(boolean updExt) {
        this.isUpdExt = updExt;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

}
