package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * 사용자 정의 지출 카테고리.
 */
@Serializable
data class CustomExpenseCategory(
    val id: String,            // 고유 ID
    val name: String,          // 표시 이름
    val icon: String = "🏷️",   // 아이콘 이모지
    val subCategories: List<String> = emptyList(), // 하위 카테고리
)
