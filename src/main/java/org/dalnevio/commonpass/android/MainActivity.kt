package org.dalnevio.commonpass.android

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import org.dalnevio.commonpass.android.databinding.ActivityMainBinding
import org.dalnevio.commonpass.android.viewmodel.LabListViewModel
import org.dalnevio.commonpass.getEnvironment

/**
 * Hosts the nav graph under the shared toolbar and takes the lab's OAuth redirect back from the
 * browser.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Activity-scoped, so LabListFragment, which takes it from this activity, sees the redirect's
     * result when it comes back from the browser.
     */
    private val labListViewModel by lazy { LabListViewModelLambda(this, null, null)() as LabListViewModel }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The fragments' shared menu is inflated through the activity's options menu.
        setSupportActionBar(binding.toolbar)
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // Up from a start destination is left unhandled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setFallbackOnNavigateUpListener(NavigateUpListenerAdapter(AppBarConfigurationDefault))
            .build()
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        handleAuthorizationRedirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthorizationRedirect(intent)
    }

    /**
     * Only the environment's OAuth redirect is handed on; any other intent is left alone.
     */
    private fun handleAuthorizationRedirect(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.toString().startsWith(getEnvironment().commonTrustOAuthRedirectUrl())) {
            labListViewModel.completeAuthorization(uri)
        }
    }
}
