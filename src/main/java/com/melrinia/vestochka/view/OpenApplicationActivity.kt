/*
 * Forwards a notification tap to the app's main screen: it reads the sender id (0 if absent),
 * starts MainActivity with a push marker and that id, and then finishes at once so that it leaves
 * nothing on the back stack.
 */
package com.melrinia.vestochka.view

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class OpenApplicationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startNotificationActivity(intent.getLongExtra("senderId", 0))

        finish()
    }

    private fun startNotificationActivity(senderId: Long) {
        // MainActivity is resolved by name in the app's own package, so Class.forName throws if no
        // such class exists there.
        val intent = Intent(this, Class.forName(packageName + ".MainActivity")).apply {
            putExtra("vskPush", "true")
            putExtra("senderId", senderId)
        }

        startActivity(intent)
        // Zero for both animations makes the hand-over from this short-lived activity look like a
        // single screen change.
        overridePendingTransition(0, 0)
    }
}
