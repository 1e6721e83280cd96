/*
 * Stand-in for Firebase Cloud Messaging's build constants: the version of this stand-in.
 */
package com.google.firebase.messaging;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.0-stand-in";
}
