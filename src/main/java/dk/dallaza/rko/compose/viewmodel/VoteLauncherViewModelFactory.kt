/*
 * Builds a VoteLauncherViewModel for a ViewModelProvider, passing in the community repository and
 * network helper given to the factory, and refuses any other requested class.
 */
package dk.dallaza.rko.compose.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.util.NetworkHelper

class VoteLauncherViewModelFactory(
  private val communityRepository: Remix64CommunityRepository,
  private val networkHelper: NetworkHelper
) : ViewModelProvider.Factory {
  /**
   * The cast is checked by the isAssignableFrom test below.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    if (modelClass.isAssignableFrom(VoteLauncherViewModel::class.java)) {
      return VoteLauncherViewModel(communityRepository, networkHelper) as T
    }
    // Any requested class that VoteLauncherViewModel cannot be assigned to ends up here.
    throw IllegalArgumentException("Unknown ViewModel class")
  }
}
