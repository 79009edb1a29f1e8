/*
 * Stand-in for com.androidmapsextensions.ClusterOptionsProvider (android-maps-extensions): gives
 * the look of one cluster from the markers it groups.
 */
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

    ClusterOptions getClusterOptions(List<Marker> markers);
}
