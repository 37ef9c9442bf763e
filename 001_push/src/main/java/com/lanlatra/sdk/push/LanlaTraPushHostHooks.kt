/*
 * Host app callbacks that ask for notification permission and start remote notification
 * registration.
 */
package com.lanlatra.sdk.push

interface LanlaTraPushHostHooks {
    suspend fun requestAuthorization(): LanlaTraPushAuthorizationStatus

    fun registerForRemoteNotifications()
}
