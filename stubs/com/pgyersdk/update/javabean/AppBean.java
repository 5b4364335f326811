// Stand-in for the Pgyer SDK's com.pgyersdk.update.javabean.AppBean (not served): the newer
// version the update check found.
package com.pgyersdk.update.javabean;

public class AppBean {

    private final String releaseNote;

    public AppBean(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public String getReleaseNote() {
        return releaseNote;
    }
}
