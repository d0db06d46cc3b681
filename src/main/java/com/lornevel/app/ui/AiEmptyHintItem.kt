package com.lornevel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item shown while the chat has no messages yet.
internal fun AiEmptyHintItem(mode: Int): @Composable LazyItemScope.() -> Unit = {
    AiEmptyHint(mode)
}
