/*
 * Checks how browserLaunchUrl joins the application path, the asset path of a PRN and a query with
 * the port and path.
 */
package com.dravera.cloud.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionParamsTest {

    @Test
    void onlyAnAssetManagementAssetPrnAddsItsPathToTheLaunchUrl() {
        var params = new SessionParams(Environment.LOCAL);
        var base = "http://localhost:3001/pascheck/client/assetTree";
        assertEquals(base + "?mode=upload&port=4711&path=abc", params.browserLaunchUrl(4711, "abc"));

        params.setPrn("prn:assetmanagement:asset/plant/line1");
        assertEquals(base + "/plant/line1?mode=upload&port=4711&path=abc", params.browserLaunchUrl(4711, "abc"));

        // A folder PRN, another service's PRN and an asset PRN with no path all give the URL of no
        // PRN, even after a matching PRN was set on the same object.
        for (var prn : new String[]{"prn:assetmanagement:folder/plant", "prn:billing:asset/plant", "prn:assetmanagement:asset"}) {
            params.setPrn(prn);
            assertEquals(base + "?mode=upload&port=4711&path=abc", params.browserLaunchUrl(4711, "abc"), prn);
        }
    }
}
