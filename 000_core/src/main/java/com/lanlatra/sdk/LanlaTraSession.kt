package com.lanlatra.sdk

/** A widget session on the service: its id and the token that authorizes it. */
public data class LanlaTraSession(
    public val sessionId: String,
    public val sessionToken: String,
)
