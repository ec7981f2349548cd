/*
 * Lets the user type a keyword that Naver Pay merchant names are matched against, and confirm or
 * cancel it, as pieces of an add-keyword dialog. KeywordInputColumn writes the typed text into a
 * caller-owned MutableState, and AddKeywordButton reads that state when clicked. Both buttons
 * close the dialog by setting a second caller-owned Boolean state to false. The caller must pass
 * the same text state to the input column and the add button, or the button will not see what the
 * user typed.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.teslaTextFieldColors

@Composable
private fun KeywordInputColumn(newKeyword: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "네이버페이 결제내역 가맹점명에 포함될 단어를 입력하세요.\n예: 한국전기차협회, 채비, 환경부, 플러그링크, 차지비",
            color = TeslaOem.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )

        // Every edit is written back into the shared state, so the add button reads the latest
        // text without keeping its own copy.
        OutlinedTextField(
            value = newKeyword.value,
            onValueChange = { newKeyword.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("예: 채비", color = TeslaOem.textDim) },
            singleLine = true,
            colors = teslaTextFieldColors()
        )
    }
}

@Composable
private fun AddKeywordButton(
    carBookRepository: CarBookRepository,
    context: Context,
    newKeyword: MutableState<String>,
    showAddKeywordDialog: MutableState<Boolean>
) {
    // Blank input is ignored; otherwise the keyword is saved and the dialog closes.
    val onClick = remember(carBookRepository, context) {
        {
            // Surrounding spaces are dropped, so "  채비 " is stored as "채비", and input of only
            // spaces becomes empty.
            val kw = newKeyword.value.trim()
            if (kw.isNotEmpty()) {
                carBookRepository.addNaverPayMatchKeyword(kw)
                Toast.makeText(context, "'$kw' 단어가 추가되었습니다.", Toast.LENGTH_SHORT).show()
                showAddKeywordDialog.value = false
            }
        }
    }

    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = TeslaOem.blue)
    ) {
        Text("단어 추가", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CancelKeywordButton(
    showAddKeywordDialog: MutableState<Boolean>
) {
    // The lambda is remembered with no keys, so the same one is kept across recompositions.
    val onClick = remember {
        {
            showAddKeywordDialog.value = false
        }
    }

    TextButton(
        onClick = onClick
    ) {
        Text("취소", fontSize = 13.sp)
    }
}
