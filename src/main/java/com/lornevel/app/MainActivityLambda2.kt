package com.lornevel.app

import androidx.compose.runtime.Composable
import com.lornevel.app.ui.LornevelTheme

// Root content: the app UI wrapped in the theme.
internal val MainActivityLambda2: @Composable () -> Unit = {
    LornevelTheme(MainActivityLambda1.content)
}
