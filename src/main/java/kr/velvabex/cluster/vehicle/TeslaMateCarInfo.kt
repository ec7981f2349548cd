package kr.velvabex.cluster.vehicle

/** TeslaMate car summary. */
data class TeslaMateCarInfo(
    val carId: Int,
    val name: String,
    val vin: String,
    val model: String,
    val exteriorColor: String,
)
