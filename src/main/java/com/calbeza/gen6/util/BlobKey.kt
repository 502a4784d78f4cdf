/*
 * Short codes sent as the "n" field of each CounterLogger blob.
 */
package com.calbeza.gen6.util

enum class BlobKey (val value: String) {
    AppInfo("aia"),
    AppLaunchedVersion("ava"),
    InstalledFromGooglePlayStore("gpa")
}
