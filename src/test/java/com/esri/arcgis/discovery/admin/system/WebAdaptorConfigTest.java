/*
 * Checks that WebAdaptorConfig serializes to a JSON object with a single shared key member, and
 * that parsing that string gives the key back.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WebAdaptorConfigTest {

    @Test
    void sharedKeyRoundTripsThroughJson() {
        String json = new WebAdaptorConfig("s3cret").toJSON().toString();
        assertEquals("{\"" + WebAdaptorConfig.SHARED_KEY + "\":\"s3cret\"}", json);
        assertEquals("s3cret", WebAdaptorConfig.fromJSONString(json).getSharedKey());
    }
}
