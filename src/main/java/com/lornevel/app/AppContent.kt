/*
 * Holds one lambda that renders LornevelApp; RootContent wraps it in the theme for MainActivity.
 */
package com.lornevel.app

import androidx.compose.runtime.Composable
import com.lornevel.app.ui.LornevelApp

/**
 * Holds one shared content lambda that renders LornevelApp.
 */
internal object AppContent {
    val content: @Composable () -> Unit = {
        LornevelApp()
    }
}
