/*
 * One extra link from the district config: the label shown and the web page it opens;
 * ParamRespConfig keeps a list of these.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** An extra menu item of the config: a named web page. */
public class UrlAddInfo implements Serializable {
    private String name;
    private String url;

    public UrlAddInfo() {
    }

    public UrlAddInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
