/*
 * Builds the login dialog view model for a ViewModelProvider, handing it the community repository
 * and localization helper given to this factory.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.repository.Remix64CommunityRepository

class LoginDialogViewModelFactory(
    private val communityRepository: Remix64CommunityRepository,
    private val localize: Localize
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>) : T =
        when {
            // A request for this class or any supertype of it gets a new instance, and any other
            // class throws.
            modelClass.isAssignableFrom(Remix64LoginDialogViewModel::class.java) -> Remix64LoginDialogViewModel(communityRepository, localize) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
}
