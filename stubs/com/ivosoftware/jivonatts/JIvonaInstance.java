/*
 * Stand-in for the Ivona TTS engine's JIvonaInstance (a native engine, not rebuilt): the app only
 * keeps a field of this type (TTSGoogleSDK) and never sets it.
 */
package com.ivosoftware.jivonatts;

public class JIvonaInstance {
}
