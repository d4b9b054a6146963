package no_org.com.emailchat

import android.net.Uri
import no_org.com.emailchat.models.ChannelEntity

/**
 * The invite link of [channel] for the invite [token], in the form [AppRouterState.parseDeepLink]
 * reads and the manifest's "emailchat" intent filter accepts:
 * emailchat:///channel-invite/<channelId>/<token>?admin=<adminEmail>&name=<name>&public=<true|false>.
 * The query carries what the subscriber needs to send the subscribe request to the admin.
 */
fun channelInviteLink(channel: ChannelEntity, token: String): String =
    Uri.Builder()
        .scheme("emailchat")
        .authority("")
        .appendPath("channel-invite")
        .appendPath(channel.id.toString())
        .appendPath(token)
        .appendQueryParameter("admin", channel.adminEmail)
        .appendQueryParameter("name", channel.name)
        .appendQueryParameter("public", channel.isPublic.toString())
        .build()
        .toString()
