package com.lornevel.app

import androidx.compose.runtime.Composable
import com.lornevel.app.ui.LornevelTheme

// Root content: the app UI wrapped in the theme.
internal val RootContent: @Composable () -> Unit = {
    LornevelTheme(AppContent.content)
}
