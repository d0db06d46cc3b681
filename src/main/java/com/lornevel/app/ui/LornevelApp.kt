/*
 * Chooses the screen that fills the page from the shared AuthViewModel's signed-in flag and a
 * local aiMode.
 */
package com.lornevel.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lornevel.app.AuthViewModel

/** App shell: sign-in while signed out, else home, which opens the AI screen (mode 0 text, 1 photo). */
@Composable
fun LornevelApp() {
    val vm: AuthViewModel = viewModel()
    // rememberSaveable keeps aiMode through configuration changes and process recreation, so an
    // open AI screen comes back after the activity is rebuilt.
    var aiMode by rememberSaveable { mutableStateOf(-1) } // -1 = home
    Surface(Modifier.fillMaxSize(), color = Cb.page) {
        // Sign-in state is checked first, so signing out returns to AuthScreen even while aiMode
        // still holds a mode.
        when {
            !vm.loggedIn -> AuthScreen(vm)
            aiMode >= 0 -> AiScreen(aiMode, onBack = { aiMode = -1 })
            else -> HomeScreen(vm, onOpenAi = { aiMode = it })
        }
    }
}
