package dk.dallaza.rko.compose.viewmodel

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.repository.Remix64CommunityRepository

fun provideLoginDialogViewModel(
    activity: AppCompatActivity,
    localize: Localize,
    key: String,
    communityRepository: Remix64CommunityRepository,
): Remix64LoginDialogViewModel {
    val factory = LoginDialogViewModelFactory(
        communityRepository = communityRepository,
        localize = localize,
    )

    // The key separates instances in the activity's store; the same key returns the existing view
    // model.
    return ViewModelProvider(activity, factory)[key, Remix64LoginDialogViewModel::class.java]
}
