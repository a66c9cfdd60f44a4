/* Stand-in for play-services-gcm, which is not served: the app only declares a field of this type. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
