/*
 * Stand-in for Firebase Remote Config's settings (firebase-config isn't served here): holds the
 * minimum fetch interval that Dash sets.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
  final long minimumFetchIntervalInSeconds;

  private FirebaseRemoteConfigSettings(long s) { minimumFetchIntervalInSeconds = s; }

  public static class Builder {
    private long interval = 43200;
    public Builder setMinimumFetchIntervalInSeconds(long s) { interval = s; return this; }
    public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(interval); }
  }
}
