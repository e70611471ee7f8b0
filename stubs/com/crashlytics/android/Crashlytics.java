// Stand-in for Crashlytics (crash reporting of the Fabric analytics service, not rebuilt): a plain kit that
// Fabric.with accepts.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
