/*
 * Maps tool keys to an icon and a tint colour. toolIconOf looks a key up in a fixed table and
 * falls back to a grey star for any key the table lacks. Several keys share an icon and differ
 * only by colour, so the tint is part of what tells tools apart.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color

import com.garrotec.assistant.ui.AppIcons

/**
 * Keys are matched exactly and are case-sensitive. For example, "live" and "douyin" both use the
 * play icon, and "town" and "bili" both use the home icon, so only their tints distinguish them.
 */
private val palette: Map<String, ToolIcon> = mapOf(
    "live"      to ToolIcon(Icons.Filled.PlayArrow, Color(0xFF4C8DF6)),
    "danmaku"   to ToolIcon(AppIcons.phone, Color(0xFF9C6ADE)),
    "event"     to ToolIcon(Icons.Filled.Notifications, Color(0xFF4CAF50)),
    "calendar"  to ToolIcon(Icons.Filled.DateRange, Color(0xFFF5A623)),
    "radar"     to ToolIcon(Icons.Filled.Place, Color(0xFF26A69A)),
    "video"     to ToolIcon(Icons.Filled.List, Color(0xFF4C8DF6)),
    "douyin"    to ToolIcon(Icons.Filled.PlayArrow, Color(0xFF25C4D9)),
    "music"     to ToolIcon(Icons.Filled.Star, Color(0xFFF06292)),
    "art"       to ToolIcon(Icons.Filled.Favorite, Color(0xFFFF7043)),
    "market"    to ToolIcon(Icons.Filled.ShoppingCart, Color(0xFFEC407A)),
    "community" to ToolIcon(Icons.Filled.AccountCircle, Color(0xFF42A5F5)),
    "group"     to ToolIcon(Icons.Filled.MailOutline, Color(0xFF26A69A)),
    "town"      to ToolIcon(Icons.Filled.Home, Color(0xFF8D6E63)),
    "info"      to ToolIcon(Icons.Filled.Info, Color(0xFF78909C)),
    "bili"      to ToolIcon(Icons.Filled.Home, Color(0xFFFB7299)),
    "wiki"      to ToolIcon(Icons.Filled.Info, Color(0xFF5C6BC0)),
    "gallery"   to ToolIcon(AppIcons.photo, Color(0xFF7E57C2)),
)

/**
 * Shares its tint with "info" and its icon with "music", so an unknown key looks muted rather than
 * missing.
 */
private val fallback = ToolIcon(Icons.Filled.Star, Color(0xFF78909C))

/**
 * Never throws and never returns null. An empty string, or a key such as "chat" that is absent
 * from the table, yields fallback, and repeated lookups return the same shared instances.
 */
fun toolIconOf(name: String): ToolIcon = palette.getOrElse(name) { fallback }
