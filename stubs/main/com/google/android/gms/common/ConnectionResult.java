// Stand-in for Google Play services common: the result a failed-connection listener receives.
package com.google.android.gms.common;

public final class ConnectionResult {
}
