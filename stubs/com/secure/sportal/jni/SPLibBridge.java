// Stand-in for the SecureSportal VPN SDK's native bridge com.secure.sportal.jni.SPLibBridge (not
// served): getWhoami names the logged-in VPN session, or null when there is none.
package com.secure.sportal.jni;

import com.secure.sportal.entry.SPOnlineInfo;
import com.secure.sportal.sdk.SPVPNClient;

public class SPLibBridge {

    public static String getWhoami() {
        SPOnlineInfo info = SPVPNClient.getOnlineInfo();
        return info == null ? null : info.toString();
    }
}
