package com.garrotec.assistant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** getRoomInfoOld 的返回；data.liveStatus 为 1 表示直播中。 */
@Serializable
data class RoomOldResponse(
    val code: Int = 0,
    val message: String = "",
    val data: Room? = null,
) {
    @Serializable
    data class Room(
        val liveStatus: Int = 0,
        val roomid: Long = 0L,
        val title: String = "",
        val online: Long = 0L,
        val url: String = "",
        val cover: String = "",
    )
}

/** x/web-interface/card 的返回。 */
@Serializable
data class CardResponse(
    val code: Int = 0,
    val message: String = "",
    val data: Data? = null,
) {
    @Serializable
    data class Data(val card: UserCard? = null)
}

/** UP 主名片：昵称、头像（face）、粉丝数（fans）。 */
@Serializable
data class UserCard(
    val name: String = "",
    @SerialName("face") val avatarUrl: String = "",
    val fans: Long = 0L,
) {
    /** 粉丝数文案：满一万显示为“x.x万” */
    val fansText: String
        get() = if (fans >= 10_000) String.format("%.1f万", fans / 10_000.0) else fans.toString()
}

/** x/space/wbi/arc/search 的返回。 */
@Serializable
data class ArcSearchResponse(
    val code: Int = 0,
    val message: String = "",
    val data: Data? = null,
) {
    @Serializable
    data class Data(val list: VideoList? = null)

    @Serializable
    data class VideoList(val vlist: List<VideoItem>? = null)
}

/** 一条投稿；created 为发布时间（秒）。 */
@Serializable
data class VideoItem(
    val bvid: String = "",
    val title: String = "",
    val pic: String = "",
    val created: Long = 0L,
)
