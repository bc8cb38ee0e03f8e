package com.garrotec.assistant.ui.music

/**
 * File-private; data-class equality compares key, label and prefix together.
 */
private data class CollabChip(val key: String, val label: String, val prefix: String)
