// Stand-in for the SecureSportal VPN SDK's com.secure.sportal.entry.SPOnlineInfo (not served): the
// session of a VPN login that succeeded.
package com.secure.sportal.entry;

public class SPOnlineInfo {

    private final String user;
    private final String gateway;

    public SPOnlineInfo(String user, String gateway) {
        this.user = user;
        this.gateway = gateway;
    }

    @Override
    public String toString() {
        return user + "@" + gateway;
    }
}
