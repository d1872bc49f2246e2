/*
 * Row renderer for a lazy list of games, drawing each app as a selectable GameRow.
 */
package com.jalletix.booster.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalletix.booster.AppViewModel
import com.jalletix.booster.data.GameApp

internal class ItemContent(
    private val items: List<GameApp>,
    private val vm: AppViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        GameRow(
            app = app,
            selected = vm.selectedGame?.packageName == app.packageName,
            onClick = { vm.selectedGame = app }
        )
    }
}
