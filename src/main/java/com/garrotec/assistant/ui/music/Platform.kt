/*
 * File-private holder pairing a platform name with its search URL and hint.
 */
package com.garrotec.assistant.ui.music

private data class Platform(
    val name: String,
    val searchUrl: String,
    val hint: String,
)
