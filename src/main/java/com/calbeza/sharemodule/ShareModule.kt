/*
 * Sends a subject and body to another app through the system share chooser; a null content object
 * makes the call do nothing.
 */
package com.calbeza.sharemodule

import android.content.Context
import android.content.Intent
import com.calbeza.gen6.data.Marker

class ShareModule {
    companion object {
        fun shareContent(context: Context, content: ReferAFriendShareContent?) {
            if (content == null) return

            val shareIntent = Intent()
            shareIntent.setAction(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, content.subject)
            shareIntent.putExtra(Intent.EXTRA_TEXT, content.body)
            shareIntent.type = "text/plain"

            // The chooser lets the user pick the target app on each share, and its null title
            // leaves it untitled.
            context.startActivity(Intent.createChooser(shareIntent, null))
        }
    }

    @Marker
    data class ReferAFriendShareContent(var subject: String, var body: String)
}
