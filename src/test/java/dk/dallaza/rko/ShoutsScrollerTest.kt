/*
 * Fetches a remix's shouts page from StubServer through
 * Remix64CommunityRepository.getShoutsForRemix and checks how CommentsScroller splits it into
 * rating icons, bold names and texts. It also checks that a remix with no shouts gives
 * NoContentException and that a server answering 503 gives HTTPException. parts and field read the
 * scroller's non-public fields by reflection to list its parts in order.
 */
package dk.dallaza.rko

import androidx.test.core.app.ApplicationProvider
import dk.dallaza.rko.Remix64Fixture.Companion.COMMANDO
import dk.dallaza.rko.Remix64Fixture.Companion.CYBERNOID
import dk.dallaza.rko.repository.HTTPException
import dk.dallaza.rko.repository.NoContentException
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.widget.CommentsScroller
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

/** J30: the shouts of a remix, read from the shouts page into the Now-Playing ticker. */
@RunWith(RkoTestRunner::class)
class ShoutsScrollerTest {

    @Before
    fun setUp() {
        // start does nothing after the first call in a JVM. reset restores availability and clears
        // votes, so no shouts sent with votes in other tests join the page.
        StubServer.start()
        StubServer.reset()
    }

    @Test
    fun shoutsOfARemixBecomeTheScrollersParts() {
        // runBlocking waits for the suspend call, and getOrThrow fails the test with the
        // repository's own exception.
        val html = runBlocking { Remix64CommunityRepository.getShoutsForRemix(COMMANDO) }.getOrThrow()
        val scroller = CommentsScroller(ApplicationProvider.getApplicationContext())
        scroller.setHtmlContent(html)

        assertEquals(listOf(
            "rating 5", "*Bitwalker:*", "Great opening, that bass line is huge!",
            "rating 3", "*Loadstar Lena:*", "Nice, but the drums are a bit loud.",
            "rating 6", "*Zak Rasterby:*", "Takes me straight back to 1985."), parts(scroller))
    }

    @Test
    fun aRemixWithoutShoutsGivesNoContent() {
        // StubServer's page for a remix with no kept or voted shouts is the "No shouts yet."
        // paragraph, with no marquee.
        val result = runBlocking { Remix64CommunityRepository.getShoutsForRemix(CYBERNOID) }
        assertTrue(result.exceptionOrNull() is NoContentException)
    }

    @Test
    fun aServerErrorGivesHTTPException() {
        // From here on StubServer answers 503 for the shouts page.
        StubServer.setAvailable(false)
        val result = runBlocking { Remix64CommunityRepository.getShoutsForRemix(COMMANDO) }
        assertTrue(result.exceptionOrNull() is HTTPException)
    }

    /** The scroller's parts in order: "rating N" for an icon, "*text*" for bold text. */
    private fun parts(scroller: CommentsScroller): List<String> {
        // A rating is the icon's position in ratingBitmaps plus one, so the bitmap at index 4
        // reads as "rating 5"; a bitmap that is not found gives "rating 0".
        val bitmaps = field(scroller, "ratingBitmaps") as Array<*>
        return (field(scroller, "parts") as List<*>).map { part ->
            if (part!!.javaClass.simpleName == "ImagePart") {
                "rating " + (bitmaps.indexOf(field(part, "bitmap")) + 1)
            } else {
                // trim removes the spaces the page puts around each piece of text.
                val text = (field(part, "text") as String).trim()
                if (field(part, "isBold") as Boolean) "*$text*" else text
            }
        }
    }

    /**
     * Walks from the object's class up through its superclasses, and the first class declaring the
     * name wins. runCatching swallows the lookup failure at each level, so the method throws only
     * when no class declares the field.
     */
    private fun field(owner: Any, name: String): Any? {
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(owner) }
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }
}
