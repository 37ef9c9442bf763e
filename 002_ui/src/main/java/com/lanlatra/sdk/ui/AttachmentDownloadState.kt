/*
 * Tracks one attachment download as idle, in progress, done or failed.
 */
package com.lanlatra.sdk.ui

internal enum class AttachmentDownloadState { IDLE, DOWNLOADING, READY, FAILED }
