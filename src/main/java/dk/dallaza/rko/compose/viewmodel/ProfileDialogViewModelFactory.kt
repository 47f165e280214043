/*
 * Supplies a ViewModelProvider with a profile dialog view model built around the community
 * repository.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dk.dallaza.rko.repository.Remix64CommunityRepository

class ProfileDialogViewModelFactory(
    private val communityRepository: Remix64CommunityRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>) : T =
        when {
            // Matches the requested class or any supertype of it, and anything else throws
            // IllegalArgumentException.
            modelClass.isAssignableFrom(Remix64ProfileDialogViewModel::class.java) -> Remix64ProfileDialogViewModel(communityRepository) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
}
