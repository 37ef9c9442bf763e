/*
 * Receives a registration for registering or unregistering; both calls suspend.
 */
package com.lanlatra.sdk.push

interface LanlaTraPushRegistrationSink {
    suspend fun register(registration: LanlaTraPushRegistration)

    suspend fun unregister(registration: LanlaTraPushRegistration)
}
