// Stand-in for the Google Cast SDK (not served by any registry): a pretend cast device that
// starts sessions on request and keeps whatever media it is asked to play.
package com.google.android.gms.cast.framework;

/**
 * Empty here, while the SDK's Session offers state queries such as isConnected.
 */
public class Session {
}
