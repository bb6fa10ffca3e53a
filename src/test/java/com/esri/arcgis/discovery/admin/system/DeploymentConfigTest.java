/*
 * Checks that a new DeploymentConfig starts with optimized clustering off. It also checks that
 * turning the flag on or off survives a JSON string round trip through the string constructor.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DeploymentConfigTest {

    @Test
    void defaultIsOffAndTheFlagRoundTripsThroughJson() {
        DeploymentConfig config = new DeploymentConfig();
        assertFalse(config.optimizedClusterEnabled());
        config.enableOptimizedCluster();
        assertTrue(new DeploymentConfig(config.toJSON().toString()).optimizedClusterEnabled());
        config.disableOptimizedCluster();
        assertFalse(new DeploymentConfig(config.toJSON().toString()).optimizedClusterEnabled());
    }
}
