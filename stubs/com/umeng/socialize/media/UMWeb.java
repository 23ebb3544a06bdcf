// Stand-in for the Umeng share SDK (not served by any registry): a web page to share (its URL, title, picture
// and description).
package com.umeng.socialize.media;

public class UMWeb {
    public final String url;
    public String title = "";
    public String description = "";
    public UMImage image;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumb(UMImage image) {
        this.image = image;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
