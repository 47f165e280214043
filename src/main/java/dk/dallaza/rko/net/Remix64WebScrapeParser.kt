/*
 * Pulls form data out of Remix64 HTML with regular expressions on Dispatchers.Default. Hidden
 * inputs become vote parameters keyed by id; profile fields are read by element id from an input's
 * value or a select's selected option text, null when absent.
 */
package dk.dallaza.rko.net

import dk.dallaza.rko.model.Remix64Profile

import io.ktor.util.StringValues

import java.util.regex.Pattern

import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses hidden and visible parameters specific to the Remix64 web site
 */
class Remix64WebScrapeParser {
    /**
     * Scrapes the hidden HTML input values and returns the
     * corresponding name/value pairs.
     */
    suspend fun getVoteParameters(htmlBody: String): StringValues {
        return withContext(Dispatchers.Default) {
            val valueExtract = Pattern.compile(
                buildString {
                    // Attributes must appear in exactly this order and quoting, and the id, not
                    // the name, is the key: <input type="hidden" id="tok" name="t" value="a1"/>
                    // yields tok=a1.
                    append("""<input type="hidden" id="(\w+)" name="\w+" value="([^"]*)"(?:\s*required="")?\s*/?>""")
                }
            )

            val matcher = valueExtract.matcher(htmlBody)
            StringValues.build {
                // Every match is appended, so a repeated id keeps all its values under one key.
                while (matcher.find()) {
                    val key = matcher.group(1)!!
                    val value = matcher.group(2)!!
                    append(key, value)
                }
            }
        }
    }

    /**
     * Extracts profile parameters from the Remix64 profile page.
     * Should the site HTML structure change, the extract regex strings must be
     * updated accordingly!
     */
    suspend fun getProfileParameters(htmlBody: String): Remix64Profile {
        return withContext(Dispatchers.Default) {
            Remix64Profile(
                displayName = extractFormValue(htmlBody, "uinfo_g1_nick"),
                firstName = extractFormValue(htmlBody, "uinfo_g1_firma1"),
                lastName = extractFormValue(htmlBody, "uinfo_g1_firma2"),
                email = extractFormValue(htmlBody, "uinfo_g1_email"),
                country = extractSelectedFormOption(htmlBody, "uinfo_g1_country_code"),
                privacy = extractSelectedFormOption(htmlBody, "uinfo_g1_showdata")
            )
        }
    }

    private fun extractFormValue(html: String, propertyId: String): String? {
        // The id must come before value in the same tag; only the first such input is used.
        val regex = Regex("""<input[^>]*id="$propertyId"[^>]*value="([^"]*)"""")
        return regex.find(html)?.groups?.get(1)?.value
    }

    private fun extractSelectedFormOption(html: String, selectId: String): String? {
        // DOT_MATCHES_ALL lets the lazy .*? cross line breaks to reach the first option marked
        // selected after that select tag; its text, not its value attribute, is returned.
        val regex = Regex(
            """<select[^>]*id="$selectId"[^>]*>.*?<option[^>]*selected="selected"[^>]*>([^<]*)</option>""",
            RegexOption.DOT_MATCHES_ALL
        )
        return regex.find(html)?.groups?.get(1)?.value
    }
}
