package dk.dallaza.rko.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import dk.dallaza.rko.R
import dk.dallaza.rko.model.RemixDesc

import java.io.IOException

import kotlin.jvm.JvmStatic

import timber.log.Timber

/**
 * Maps a remix's simple sid name to a bundled cover asset under "covers", falling back to an
 * alternative name and then to a stock image.
 */
object CoverFetcherHelper {
    private val TAG: String = "CoverFetcherHelper"
    private const val FAIL_PROOF_ALTERNATIVE_NAME = "default"

    /**
     * Must be filled by init before hasCover runs; if the asset listing throws, it stays unset and
     * hasCover throws instead of returning false.
     */
    private lateinit var allFiles: Set<String>

    //Some files are named slightly different than they appear in the remix lists.
    //files can also share cover with another file.
    //This will remap those cases
    private val alternativesMap = mapOf(
        "Outrun" to "Out_Run",
        "Outrun_Europa" to "Out_Run_Europa_levels",
        "Outrun_Europe_levels" to "Out_Run_Europa_levels",
        "Flimbos_Quest" to "Flimbo's_Quest",
        "Flimbos_Quest_intro" to "Flimbo's_Quest",
        "Super_Hang_on_Remix" to "Super_Hang-On",
        "Great_Giana_Sisters" to "Giana_Sisters",
        "Last_Ninja_2" to "The_Last_Ninja_2",
        "Last_Ninja" to "The_Last_Ninja",
        "ACE_II" to "Ace_II",
        "RoboCop_3" to "Robocop_3",
        "Druid-titlemusic_Remix" to "Enlightenment_Druid_II",
        "Tai-Pan_disk_version" to "Tai-Pan",
        "Tai-Pan_tape_version" to "Tai-Pan",
        "MicroProse_Soccer_outdoor" to "Microprose_Soccer",
        "MicroProse_Soccer_intro" to "Microprose_Soccer",
        "Melody_in_Making" to "Test_Drive_2_The_Duel",
        "End_Sequence" to "Thanatos",
        "SWIV" to "Swiv",
        "Flimbos_Quest_main" to "Flimbo's_Quest",
        "Strip_Poker_BASIC" to "Strip_Poker",
        "Hotrod" to "Hot_Rod",
        "Exorcist_title" to "Exorcist",
        "Bangkok_Knights_Loader" to "Bangkok_Knights",
        "One_Man_and_his_Droid" to "One_Man_and_His_Droid",
        "Ghosts_n_Goblins_Arcade" to "Ghosts_n_Goblins",
        "Batman_long" to "Batman_the_Caped_Crusader"
    )

    /**
     * Read all filename from the asset covers dir.
     */
    fun init(context: Context){
        // A null listing becomes an empty set, so every hasCover call then returns false.
        try {
            val filenames = context.assets.list("covers")
            allFiles = filenames?.toSet() ?: emptySet()
        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    /**
     * Convert an rko sid path to an cover image name, accounting for alternative names.
     */
    @JvmStatic
    fun getAssetCoverFilename(remixDesc: RemixDesc): String
    {
        val baseName = remixDesc.sidSimpleName
        val alternative = alternativesMap[baseName]

        // The alternative replaces the base name outright; this does not check that either file
        // exists.
        return if (alternative != null) {
            "$alternative.png"
        } else {
            "$baseName.png"
        }
    }

    /**
     * Delegate to a default cover if something goes wrong
     */
    @JvmStatic
    fun getPlaceholderDrawable(context: Context): Drawable {
        // Returns a drawable even if "default.png" fails to load, since loadBitmap then yields
        // null.
        val bitmap = loadBitmap(context, FAIL_PROOF_ALTERNATIVE_NAME)
        return BitmapDrawable(context.resources, bitmap)
    }

    @JvmStatic
    fun hasCover(remixDesc: RemixDesc):Boolean {
        //Look for an exact match
        val sidName = remixDesc.sidSimpleName
        if(allFiles.contains("$sidName.png")) {
            return true
        }
        //See if the filename has alternative names
        val alt = alternativesMap[sidName]
        // With no mapping, alt is null and the lookup is for "null.png", which normally gives
        // false.
        return allFiles.contains("$alt.png")
    }

    @JvmStatic
    fun getCover(context: Context, remixDesc: RemixDesc): Bitmap? {
        //Look for an exact match
        val sidName = remixDesc.sidSimpleName
        // An exact file always wins over the alternatives map, so a remapped name only matters
        // when its own file is missing.
        var bitmap: Bitmap? = loadBitmap(context, sidName)
        if(bitmap == null) {
            //Look in the remapper
            val alternative = alternativesMap[sidName]
            bitmap = alternative?.let { loadBitmap(context, it) }

            if(bitmap == null){
                Timber.tag(TAG).i("Couldn't load cover art for: %s", sidName)
                // Never returns null on a missing cover; the notification background stands in, so
                // callers cannot tell a real cover from the fallback.
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.notification_background_no_art)
            }
        }
        return bitmap
    }

    private fun loadBitmap(context: Context, gameName: String): Bitmap? {
        val filePath = "covers/$gameName.png"
        // The opened asset stream is decoded and closed; a missing file throws IOException and
        // returns null, but a corrupt file decodes to null without a log.
        try {
            return context.assets.open(filePath).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            Timber.tag(TAG).i("Unable to locate cover art for: %s", gameName)
        }
        return null
    }
}
