/*
 * Stand-in for com.androidmapsextensions.ClusteringSettings (android-maps-extensions): turns
 * clustering on with a grid cell size in dp and a provider for the cluster icons.
 */
package com.androidmapsextensions;

public class ClusteringSettings {

    public static final double DEFAULT_CLUSTER_SIZE = 180.0;

    private double clusterSize = DEFAULT_CLUSTER_SIZE;
    private ClusterOptionsProvider clusterOptionsProvider;
    private boolean enabled = true;

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        this.clusterOptionsProvider = provider;
        return this;
    }

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public double getClusterSize() {
        return clusterSize;
    }

    public ClusterOptionsProvider getClusterOptionsProvider() {
        return clusterOptionsProvider;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
