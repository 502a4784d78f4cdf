/*
 * Builds a plain-text diagnostic report from app state and posts it to the server. buildReport
 * gathers each source into its own StringBuilder, wraps each one with formatSection and joins the
 * sections in a fixed order. sendReport builds the report at the moment it is called and sends it
 * as the body of a POST.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.UserAgent
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter

internal class ReportBuilder {
    companion object {

        /**
         * Brackets both the section titles and the info log category labels.
         */
        const val separator = " -------------------- "

        /**
         * Builds a report with the following sections:
         * 1. App Version and User Agent
         * 2. Push Config
         * 3. Sports subscriptions
         * 4. Private subscriptions
         * 5. Error Reporter Logs
         * 6. Info Reporter Logs
         * 7. My Bets (OPENBETS path in the state node tree)
         * 8. Cookies
         * 9. Crash reports
         * 10. Whether the app was installed from the Google Play Store
         *
         * @return A string containing the report.
         */
        fun buildReport(): String {

            // Holds the formatted sections, and the order they are added here is the order of the
            // report.
            val collectedErrors = mutableListOf<String>()

            val infoReporterStringBuilder = StringBuilder()

            // Each category label is written as a header followed by its logs one per line, and a
            // null log list leaves only the header.
            InfoReporter.logs.forEach { (logCategory, logs) ->
                infoReporterStringBuilder.append("$separator${logCategory.label}$separator\n")
                logs?.forEach { log ->
                    infoReporterStringBuilder.append("$log\n")
                }
            }

            val errorReporterStringBuilder = StringBuilder()

            ErrorReporter.logArray.forEach {
                errorReporterStringBuilder.append("$it\n")
            }

            val openBetsStringBuilder = StringBuilder()

            // If there is no OPENBETS stem or it has no visible children, the My Bets section is
            // empty.
            DataRegistry.stemStore.getStem("OPENBETS")?.visibleChildren?.forEach {
                openBetsStringBuilder.append("$it\n")
            }

            val cookiesBuilder = StringBuilder()

            val cookies = CookieRepository.instance.getCookies()

            cookies.forEach {
                // Each cookie is written as "name : value -> domain".
                cookiesBuilder.append("${it.name} : ${it.value} -> ${it.domain}\n")
            }

            val versionNumber =
                "Version: " + (UserPreferences.getStringPref(StringPreferenceKey.SETTINGS_VERSION) ?: "Unknown")

            collectedErrors.add(
                formatSection(
                    "Android App OTS Report",
                    "${versionNumber}\nUseragent: ${UserAgent.defaultUserAgent}"
                ),
            )

            // The config data is decoded as UTF-8. If the holder, stem or data is null, this
            // becomes "Unknown".
            val configDate = DataRegistry.configHolder?.stem?.data?.toByteArray()
                ?.toString(Charsets.UTF_8) ?: "Unknown"

            collectedErrors.add(
                formatSection("Push Config", configDate)
            )

            collectedErrors.add(
                formatSection("Sports Subscriptions", DataRegistry.dispatcher.getTopicKeys())
            )

            collectedErrors.add(
                formatSection("Private Subscriptions", DataRegistry.requestHandler.getTopicKeys())
            )

            collectedErrors.add(
                formatSection("Errors", errorReporterStringBuilder.toString())
            )

            collectedErrors.add(
                formatSection("Info Reporter", infoReporterStringBuilder.toString())
            )

            collectedErrors.add(
                formatSection("My Bets", openBetsStringBuilder.toString())
            )

            collectedErrors.add(
                formatSection("Cookies", cookiesBuilder.toString())
            )

            collectedErrors.add(
                formatSection("Recent Crashes", UserPreferences.getStringPref(StringPreferenceKey.CRASH_CALL_STACK) ?: "None")
            )

            collectedErrors.add(
                formatSection(
                    "Installed from Google Play Store",
                    UserPreferences.getBooleanPref(BoolPreferenceKey.INSTALLED_FROM_PLAY_STORE).toString()
                )
            )

            // Sections are joined with no separator, because each one already ends with a newline.
            return collectedErrors.joinToString("")
        }

        private fun formatSection(sectionTitle: String, sectionContent: String): String {
            // For example, the title "Cookies" gives "* -------------------- Cookies
            // -------------------- *" followed by a newline.
            val header = "*$separator$sectionTitle$separator*"
            return "$header\n$sectionContent\n"
        }

        /**
         * Sends the error report to the server.
         */
        fun sendReport() {
            // A new loader is made on each call and no listener is set, so nothing here reacts to
            // the response or to errors.
            val loader = HTTPLoader()
            val describe = HttpRequest().apply {
                this.method = HttpMethod.POST
                // The report is built at send time, so it reflects the state at the moment of the
                // call.
                this.data = ReportBuilder.buildReport()
            }
            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/api/1/clienterrors/ots", describe)
        }
    }
}
