package com.lornevel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lornevel.app.AiViewModel

// List item for the chat message at the given index.
internal fun AiBubbleItem(vm: AiViewModel): @Composable LazyItemScope.(Int) -> Unit = { index ->
    AiBubble(vm.items[index])
}
