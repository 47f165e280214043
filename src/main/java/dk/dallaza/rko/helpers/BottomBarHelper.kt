/*
 * Drives the main activity's bottom bar: a text line showing the remix count, a cloud icon that
 * reflects online state, a popup menu button and, behind the REMIX_64 feature flag, a Compose
 * profile launcher. The three view models are obtained from the activity and share one community
 * repository, and the launcher screen reads their UI state and events while its callbacks call
 * back into them. Callers refresh the bar through setInfo and setIsOnline after construction.
 */
package dk.dallaza.rko.helpers

import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageButton
import androidx.compose.ui.platform.ComposeView
import dk.dallaza.rko.FeatureFlag
import dk.dallaza.rko.R
import dk.dallaza.rko.activity.RKOMainActivity
import dk.dallaza.rko.compose.ProfileLauncherScreen
import dk.dallaza.rko.compose.RKOTheme
import dk.dallaza.rko.compose.viewmodel.LoginDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.ProfileDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.ProfileLauncherViewModel
import dk.dallaza.rko.compose.viewmodel.ProfileLauncherViewModelFactory
import dk.dallaza.rko.compose.viewmodel.Remix64LoginDialogViewModel
import dk.dallaza.rko.compose.viewmodel.Remix64ProfileDialogViewModel
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.util.openWebBrowser
import dk.dallaza.rko.whenFeature
import java.text.NumberFormat

class BottomBarHelper(private val activity: RKOMainActivity) {

    /**
     * These lookups run once when the helper is constructed, so the activity's layout must already
     * be inflated by then.
     */
    private val infoTextView = activity.findViewById<TextView>(R.id.onlineStateText)
    private val onlineIndicationImageView = activity.findViewById<ImageView>(R.id.onlineIndication)
    private val profileComposeView = activity.findViewById<ComposeView>(R.id.profileComposeView)

    private val communityRepository = Remix64CommunityRepository

    /**
     * The delegate creates the view model lazily on first access, so with the feature flag off
     * none of the three is ever created.
     */
    private val profileLauncherViewModel: ProfileLauncherViewModel by activity.viewModels(
        factoryProducer = { ProfileLauncherViewModelFactory(communityRepository) }
    )

    private val profileDialogViewModel: Remix64ProfileDialogViewModel by activity.viewModels(
        factoryProducer = { ProfileDialogViewModelFactory(communityRepository) }
    )

    private val loginDialogViewModel: Remix64LoginDialogViewModel by activity.viewModels(
        factoryProducer = { LoginDialogViewModelFactory(communityRepository, Localize) }
    )

    init {
        // With the flag off, the compose view gets no content, the icon keeps its default alpha
        // and the view models stay untouched.
        whenFeature(FeatureFlag.REMIX_64) {

            // Opacity for cloud indication
            onlineIndicationImageView.imageAlpha = 90

            profileLauncherViewModel.init()

            // The screen only observes the UI state and event streams, and each user action is
            // passed back to a view model or opens a browser page.
            profileComposeView.setContent {
                RKOTheme {
                    ProfileLauncherScreen(
                        launcherUIState = profileLauncherViewModel.uiState,
                        loginDialogUIState = loginDialogViewModel.uiState,
                        profileDialogUIState = profileDialogViewModel.uiState,
                        profileDialogEvents = profileDialogViewModel.events,
                        loginDialogEvents = loginDialogViewModel.events,
                        onShowProfile = { profileDialogViewModel.fetchProfile() },
                        onShowWebProfile = { openWebBrowser(activity, REMIX64_EDIT_PROFILE) },
                        onCreateAccount = { openWebBrowser(activity, "https://remix64.com/signup.html") },
                        onConfirmLogin = { username, password -> loginDialogViewModel.login(username, password) },
                        onLogout = profileDialogViewModel::logout
                    )
                }
            }
        }

        // On every click, updateMenu runs before show, and the menu is shown with the root layout
        // and the bottom bar layout passed in.
        activity.findViewById<AppCompatImageButton>(R.id.popupMenuButton).setOnClickListener {
            activity.popupOptionsMenu.let {
                it.updateMenu()
                it.show(activity, activity.findViewById(R.id.rootLayout), activity.findViewById(R.id.bottomBarLayout))
            }
        }
    }

    /**
     * When filtered is true, the filter string is used and online has no effect. The count is
     * formatted with the default locale's grouping, so 12345 becomes "12,345" in an English
     * locale. It is then substituted into the chosen text.
     */
    fun setInfo(online: Boolean, filtered: Boolean, remixCount: Int) {
        val text = if(filtered.not()) {
            Localize.text(online, R.string.bottom_bar_infoText_online, R.string.bottom_bar_infoText_offline)
        } else {
            activity.getString(R.string.bottom_bar_infoText_filter)
        }

        val number = NumberFormat.getIntegerInstance().format(remixCount)
        infoTextView.text = String.format(text, number)
    }

    fun setIsOnline(isOnline: Boolean) {
        // Full opacity replaces the dimmed value set in init, so the dimmed icon lasts only until
        // the first call.
        onlineIndicationImageView.imageAlpha = 255
        if (isOnline) {
            onlineIndicationImageView.setImageResource(R.drawable.ic_cloud_outline)
        } else {
            onlineIndicationImageView.setImageResource(R.drawable.ic_cloud_download)
        }
    }

    companion object {
        private const val REMIX64_EDIT_PROFILE = "https://remix64.com/account/gb/profile/"
    }
}
