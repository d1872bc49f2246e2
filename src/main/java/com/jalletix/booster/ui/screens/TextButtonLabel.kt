/*
 * Text-button label that shows one of two small cyan prompts, chosen by the shared register-mode
 * flag.
 */
package com.jalletix.booster.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.jalletix.booster.ui.theme.BckCyan

internal class TextButtonLabel(
    private val registerMode: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (registerMode.value) "Đã có tài khoản? Đăng nhập" else "Chưa có tài khoản? Đăng ký",
            color = BckCyan,
            fontSize = 11.sp
        )
    }
}
