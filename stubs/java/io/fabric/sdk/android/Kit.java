/*
 * Stand-in for the Fabric SDK, which no registry serves: base type of the kits passed to
 * Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
