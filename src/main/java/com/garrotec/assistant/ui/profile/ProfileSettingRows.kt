/*
 * Lists four profile fields as tappable rows separated by dividers, each showing the current value
 * from profile. A tap only sets a caller-owned MutableState flag, so the caller's editors or
 * region picker react to those flags and write any changes back into profile.
 */
package com.garrotec.assistant.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garrotec.assistant.data.Profile

@Composable
fun ProfileSettingRows(
    profile: MutableState<Profile>,
    editingNickname: MutableState<Boolean>,
    genderDraft: MutableState<String>,
    editingGender: MutableState<Boolean>,
    showRegionPicker: MutableState<Boolean>,
    editingSignature: MutableState<Boolean>,
) {
    SettingRow(
        icon = Icons.Filled.Person,
        title = "名称",
        value = profile.value.nickname.ifBlank { "未设置" },
        onClick = { editingNickname.value = true },
    )
    HorizontalDivider()

    SettingRow(
        icon = Icons.Filled.Person,
        title = "性别",
        value = profile.value.gender.ifBlank { "未设置" },
        onClick = {
            genderDraft.value = profile.value.gender
            editingGender.value = true
        },
    )
    HorizontalDivider()

    SettingRow(
        icon = Icons.Filled.LocationOn,
        title = "地区",
        value = profile.value.region.ifBlank { "未设置" },
        onClick = { showRegionPicker.value = true },
    )
    HorizontalDivider()

    // This is the last row, so no divider follows it.
    SettingRow(
        icon = Icons.Filled.Edit,
        title = "签名",
        value = profile.value.signature.ifBlank { "未设置" },
        onClick = { editingSignature.value = true },
    )
}
