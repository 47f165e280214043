/*
 * Builds VoteDialogViewModel for a ViewModelProvider, passing in the repository its constructor
 * needs.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dk.dallaza.rko.repository.Remix64CommunityRepository

class VoteDialogViewModelFactory(
  private val communityRepository: Remix64CommunityRepository
) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    // Accepts VoteDialogViewModel or any supertype of it; any other class throws
    // IllegalArgumentException.
    if (modelClass.isAssignableFrom(VoteDialogViewModel::class.java)) {
      return VoteDialogViewModel(communityRepository) as T
    }
    throw IllegalArgumentException("Unknown ViewModel class")
  }
}
