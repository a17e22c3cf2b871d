/*
 * Stand-in for the one type of mule-extensions-api (not served by Maven Central) that the
 * Mule 3.9.0 runtime loads: MuleContext.getExtensionManager() names it. This app uses no extensions.
 */
package org.mule.extension;

public interface ExtensionManager {
}
