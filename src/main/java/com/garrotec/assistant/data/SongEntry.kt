/*
 * Describes one song from the song list, with a default for every field so entries missing keys
 * still parse. Derived properties answer role questions by membership in roles and take the year
 * from the date prefix.
 */
package com.garrotec.assistant.data

/** 制作信息行的固定顺序。 */
private val CREDIT_ORDER = listOf(
    "", "", "", "", "", "", "", "",
    "", "", "",
)

/**
 * 歌单中的一首（assets/config/songs.json 的一项）。
 * roles 为她在此曲中的角色（"词"、"曲"、"唱"），credits 为制作信息（职务 → 名字），
 * links 为各平台链接（kugou / netease / qq / bilibili），honke* 为翻唱的原曲信息。
 */
@kotlinx.serialization.Serializable
data class SongEntry(
    val title: String = "",
    /** yyyy-MM-dd */
    val date: String = "",
    val note: String = "",
    val cover: String = "",
    val album: String = "",
    val roles: List<String> = emptyList(),
    val isCover: Boolean = false,
    val collabList: List<String> = emptyList(),
    val credits: Map<String, String> = emptyMap(),
    val links: Map<String, String> = emptyMap(),
    val honke: String = "",
    val honkeOwner: String = "",
    val honkeTitle: String = "",
    val relation: String = "",
    val platform: String = "",
    val intro: String = "",
) {
    // Takes the first four characters, so "2021-05-03" gives "2021", and shorter dates give what
    // is there.
    val year: String get() = date.take(4)
    // This is simply the negation of isCover.
    val isOriginalByHer: Boolean get() = !isCover
    val isLyricist: Boolean get() = "词" in roles
    val isComposer: Boolean get() = "曲" in roles
    val isSinger: Boolean get() = "唱" in roles

    /** 制作信息的显示顺序：先按 CREDIT_ORDER，再接其余职务。 */
    val creditOrder: List<String> get() = (CREDIT_ORDER + credits.keys).distinct().filter { it in credits }
}
