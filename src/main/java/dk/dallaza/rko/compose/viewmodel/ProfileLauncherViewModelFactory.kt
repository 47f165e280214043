/*
 * Creates the profile launcher view model for a ViewModelProvider, passing it the community
 * repository.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dk.dallaza.rko.repository.Remix64CommunityRepository

class ProfileLauncherViewModelFactory(
    private val communityRepository: Remix64CommunityRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>) : T =
        when {
            // Requests for this class or a supertype get a new instance, and other classes throw.
            modelClass.isAssignableFrom(ProfileLauncherViewModel::class.java) -> ProfileLauncherViewModel(communityRepository) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
}
