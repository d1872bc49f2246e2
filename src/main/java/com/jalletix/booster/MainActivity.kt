/*
 * Hosts the Compose UI: it gets one AppViewModel, draws BckApp inside BckTheme, and asks the view
 * model to refresh the license every time the activity resumes.
 */
package com.jalletix.booster

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

import com.jalletix.booster.ui.BckApp
import com.jalletix.booster.ui.theme.BckTheme

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps the same instance across configuration changes, so rotation
     * does not reset the view model's state.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BckTheme { BckApp(viewModel) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Actualiza el estado de la licencia al volver a la actividad.
        viewModel.refreshLicense()
    }
}
