// Stand-in for the Umeng share SDK (not served by any registry), under the name the caller uses: a web page
// to share (url, title b(..), picture a(UMImage), description a(String)).
package com.umeng.socialize.media;

public class f_2 {
    public final String url;
    public String title = "";
    public String description = "";
    public UMImage image;

    public f_2(String url) {
        this.url = url;
    }

    public void b(String title) {
        this.title = title;
    }

    public void a(UMImage image) {
        this.image = image;
    }

    public void a(String description) {
        this.description = description;
    }
}
