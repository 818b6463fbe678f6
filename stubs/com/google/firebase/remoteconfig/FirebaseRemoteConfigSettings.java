/*
 * Stand-in for Firebase Remote Config's settings (firebase-config isn't served here). The minimum
 * fetch interval that Dash sets isn't kept: the stand-in's fetch reads its file every time.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
  public static class Builder {
    public Builder setMinimumFetchIntervalInSeconds(long s) { return this; }
    public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(); }
  }
}
