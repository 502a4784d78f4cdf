/*
 * Builds and posts form-encoded login requests for several authentication methods, then follows a
 * successful reply with a redirect request whose pipe-separated answer fills cookies and user
 * state. Each login entry point gathers common fields (txtType, session cookie, platform, screen
 * size, optional push token) into a QueryParams and hands it to postLoginRequest, which posts to
 * the members host. An authenticated JSON reply reaches handleLoginResponse, which calls
 * requestLoginRedirect, whose GET reply goes to handleLoginResult. Outcomes reach callers only
 * through listener, read at the moment each callback fires. Shared state lives in
 * DataRegistry.user, CookieRepository and LoginSingleton.
 */
package com.calbeza.loginmodule

import android.content.SharedPreferences
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.pushnotificationslib.PushPreferences
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import kotlin.reflect.full.createInstance

class LoginService {

    internal class PushPreferencesTypeToken1 : TypeToken<PushPreferences>()

    internal class PushPreferencesTypeToken2 : TypeToken<PushPreferences>()

    internal class PushPreferencesTypeToken3 : TypeToken<PushPreferences>()

    internal class PushPreferencesTypeToken4 : TypeToken<PushPreferences>()

    internal class LoginPreferencesTypeToken : TypeToken<LoginPreferences>()

    /**
     * Values sent as the AuthenticationMethod field; each login entry point sends exactly one, for
     * example login with withToken true sends AUTH_TOKEN and loginWithPinAndToken sends
     * AUTH_AUTHENTICATOR.
     */
    companion object {
        val AUTH_PASSWORD = "0"
        val AUTH_PIN = "1"
        val AUTH_SMS = "2"
        val AUTH_TOKEN = "3"
        val AUTH_DEVICE = "4"
        val AUTH_AUTHENTICATOR = "5"
    }

    /**
     * Username and password login, or token login when withToken is true. The password is
     * URL-encoded with UTF-8 here before it is put into the params.
     */
    fun login(username: String, password: String, withToken: Boolean) {
        val queryParams: QueryParams = QueryParams()
        // Width and height joined with " x ", so a usableWidth of 360 and a heightDp of 640 give
        // "360 x 640".
        val screenSize = App.usableWidth.toString() + " x " + App.heightDp
        var authMethod = when {
            withToken -> AUTH_TOKEN
            else -> AUTH_PASSWORD
        }

        val platform: String = DataRegistry.user.platform

        queryParams.put("txtType", "47")
        // The session cookie goes out as txtTKN only when it exists; a null cookie leaves the
        // field out rather than sending an empty value.
        CookieRepository.getInstance().getSessionIdCookie()?.let { queryParams.put("txtTKN", it) }
        queryParams.put("txtFlashVersion", "androidApp")
        queryParams.put("platform", platform)

        val encodedPassword = URLEncoder.encode(password, "utf-8")
        queryParams.put("txtUsername", username)
        queryParams.put("txtPassword", encodedPassword)
        queryParams.put("AuthenticationMethod", authMethod)

        queryParams.put("txtScreenSize", screenSize)

        // Cached instance first, then the stored JSON, then a fresh default
        val pushPrefs: PushPreferences = UserPreferences.initializeAdditionalPreferences<PushPreferences>()

        // vdid is added only for a non-empty push token, so a device without a token sends no vdid
        // field at all.
        if (pushPrefs.pushToken.isNotEmpty()) queryParams.put("vdid", pushPrefs.pushToken)

        this.postLoginRequest(queryParams)
    }

    /**
     * PIN login. DeviceId and AuthenticationToken come from LoginSingleton and are each left out
     * when null, so the request is still posted without them.
     */
    fun loginWithPinOnly(passcode: String) {
        val queryParams: QueryParams = QueryParams()
        val screenSize = App.usableWidth.toString() + " x " + App.heightDp
        val authMethod = AUTH_PIN

        CookieRepository.getInstance().getSessionIdCookie()?.let { queryParams.put("txtTKN", it) }

        queryParams.put("Pin", passcode)
        queryParams.put("txtFlashVersion", "androidApp")
        queryParams.put("platform", DataRegistry.user.platform)

        LoginSingleton.getInstance().deviceId?.let { queryParams.put("DeviceId", it) }

        queryParams.put("txtType", "47")
        queryParams.put("AuthenticationMethod", authMethod)

        LoginSingleton.getInstance().authToken?.let { queryParams.put("AuthenticationToken", it) }

        queryParams.put("txtScreenSize", screenSize)

        // Cached instance first, then the stored JSON, then a fresh default
        val pushPrefs: PushPreferences = UserPreferences.initializeAdditionalPreferences<PushPreferences>()
        if (pushPrefs.pushToken.isNotEmpty()) queryParams.put("vdid", pushPrefs.pushToken)

        this.postLoginRequest(queryParams)
    }

    /**
     * Same fields as loginWithPinOnly; only the AuthenticationMethod value differs.
     */
    fun loginWithPinAndToken(passcode: String) {
        val queryParams: QueryParams = QueryParams()
        val screenSize = App.usableWidth.toString() + " x " + App.heightDp

        CookieRepository.getInstance().getSessionIdCookie()?.let { queryParams.put("txtTKN", it) }

        queryParams.put("Pin", passcode)
        queryParams.put("txtFlashVersion", "androidApp")
        queryParams.put("platform", DataRegistry.user.platform)

        LoginSingleton.getInstance().deviceId?.let { queryParams.put("DeviceId", it) }


        queryParams.put("txtType", "47")
        queryParams.put("AuthenticationMethod", AUTH_AUTHENTICATOR)
        LoginSingleton.getInstance().authToken?.let { queryParams.put("AuthenticationToken", it) }

        queryParams.put("txtScreenSize", screenSize)

        // Cached instance first, then the stored JSON, then a fresh default
        val pushPrefs: PushPreferences = UserPreferences.initializeAdditionalPreferences<PushPreferences>()
        if (pushPrefs.pushToken.isNotEmpty()) queryParams.put("vdid", pushPrefs.pushToken)

        this.postLoginRequest(queryParams)
    }

    /**
     * Carries no username, password or PIN; beyond the common fields, only txtTKN, when the
     * session cookie exists, goes with the request.
     */
    fun loginWithToken() {
        val queryParams: QueryParams = QueryParams()
        val screenSize = App.usableWidth.toString() + " x " + App.heightDp

        queryParams.put("txtType", "47")
        CookieRepository.getInstance().getSessionIdCookie()?.let { queryParams.put("txtTKN", it) }
        queryParams.put("txtFlashVersion", "androidApp")
        queryParams.put("platform", DataRegistry.user.platform)
        queryParams.put("AuthenticationMethod", AUTH_TOKEN)
        queryParams.put("txtScreenSize", screenSize)

        // Cached instance first, then the stored JSON, then a fresh default
        val pushPrefs: PushPreferences = UserPreferences.initializeAdditionalPreferences<PushPreferences>()
        if (pushPrefs.pushToken.isNotEmpty()) queryParams.put("vdid", pushPrefs.pushToken)

        this.postLoginRequest(queryParams)
    }

    /**
     * Second step after an authenticated reply. The bytes go to handleLoginResult, while a network
     * error goes to onError, unlike postLoginRequest, which reports onCancel.
     */
    fun requestLoginRedirect() {
        val loader: HTTPLoader = HTTPLoader()
        val request: HttpRequest = HttpRequest()

        var queryParams = QueryParams()
        queryParams.put("IS", "1")

        request.contentType = ContentType.FORM_ENCODED
        request.urlVariables = queryParams
        request.method = HttpMethod.GET
        loader.onBytes = { handleLoginResult(it) }
        loader.onError = { listener?.onError() }
        loader.load("${DataRegistry.config.domain.toHostWithScheme()}/loginpageredirectapi/redirect", request)
    }

    /**
     * Shared sender for every login entry point; the params travel as the POST body, not as URL
     * variables.
     */
    private fun postLoginRequest(queryParams: QueryParams) {
        var loader: HTTPLoader = HTTPLoader()
        var request: HttpRequest = HttpRequest()
        request.contentType = ContentType.FORM_ENCODED
        request.data = queryParams.toQueryString()
        request.method = HttpMethod.POST
        loader.onBytes = { handleLoginResponse(it) }
        loader.onError = { listener?.onCancel() }
        loader.load(
                "${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}/members/lp/default.aspx",
                request
        )
    }

    /**
     * On a reply, clears the logged-in flag and resets LoginSingleton. No onError is set, so a
     * failed logout leaves isLoggedIn as it was.
     */
    fun postLogout(queryParams: QueryParams) {
        val loader: HTTPLoader = HTTPLoader()
        var request: HttpRequest = HttpRequest()
        request.urlVariables = queryParams
        loader.load(
                "${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}/Members/lp/logout/default.aspx",
                request
        )
        loader.onBytes = {
            DataRegistry.user.isLoggedIn = false
            LoginSingleton.getInstance().reset()
        }
    }

    /**
     * Receives onCancel, onError, onMembersResponse and onData; when null, results are dropped
     * without notice.
     */
    var listener: LoginCallback? = null

    /**
     * A null or not-authenticated status ends with onCancel and no redirect. Otherwise
     * notificationsRequired becomes true only for an explicit true (null gives false), txtLUN
     * replaces userId only when present, and the listener sees the parsed response before
     * requestLoginRedirect starts.
     */
    private fun handleLoginResponse(responseBytes: ByteArray) {
        try {
            val responseData = String(responseBytes, Charsets.UTF_8)
            val response = Gson().fromJson(responseData, MembersResponse::class.java)
            if (response.authenticationStatus == null || response.authenticationStatus == LoginStatus.STATUS_NOT_AUTHENTICATED.value) {
                listener?.onCancel()
                return
            }
            DataRegistry.user.notificationsRequired = response.notificationsRequired == true
            val responsePageLun = response.txtLUN
            if (responsePageLun != null) DataRegistry.user.userId = responsePageLun
            listener?.onMembersResponse(response)
            requestLoginRedirect()
        } catch (e: Throwable) {
            // Any failure to decode or read the reply lands here; the trace lists one "name ->
            // domain" line per cookie, without cookie values, next to the raw body.
            val cookies = CookieRepository.getInstance().getCookies()
            var msg = ""
            for (cookie in cookies) {
                msg += "${cookie.name} -> ${cookie.domain}\n"
            }
            ErrorReporter.trace("Failed decode login data >> " + String(responseBytes, Charsets.UTF_8), msg)
            listener?.onCancel()
        }
    }

    /**
     * The reply is split on "|" and read by position: 0 must equal "True", 1 feeds both languageId
     * and the lng cookie, 3 is the odds format, 4 the session id, 5 the country code, 6 to 8 more
     * aps03 cookies, and 9 is optional. Index 2 is never read.
     */
    private fun handleLoginResult(responseBytes: ByteArray) {
        val data = responseBytes.toString(Charsets.UTF_8).split("|")
        if (data.isNotEmpty() && data.get(0) == "True") {
            CookieRepository.getInstance().setCookieValue("aps03", "lng", data.get(1))
            DataRegistry.user.languageId = data.get(1)
            CookieRepository.getInstance().setCookieValue("aps03", "oty", data.get(3))
            // "2" parses to 2 and is looked up, with Fractional used when the lookup returns null;
            // a non-numeric value such as "x" skips the assignment and only the trace runs.
            data.get(3).toIntOrNull()?.let { DataRegistry.user.oddsFormat = OddsFormat.lookup(it) ?: OddsFormat.Fractional }
                    ?: ErrorReporter.trace("Unable to set odds type value")
            CookieRepository.getInstance().setSessionId(data.get(4))
            CookieRepository.getInstance().setCookieValue("aps03", "ct", data.get(5))
            DataRegistry.user.countryCode = data.get(5)
            CookieRepository.getInstance().setCookieValue("aps03", "cf", data.get(6))
            CookieRepository.getInstance().setCookieValue("aps03", "hd", data.get(7))
            CookieRepository.getInstance().setCookieValue("aps03", "tt", data.get(8))
            var loginPins = false
            // When field 9 is missing, loginPins on the user and the login preferences are left
            // untouched. toBoolean gives true only for "true" in any letter case.
            if (data.size > 9) {
                loginPins = data.get(9).toBoolean()
                DataRegistry.user.loginPins = loginPins

                // Cached instance first, then the stored JSON, then a fresh default
                val loginPrefs: LoginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
                loginPrefs.isPinRequired = loginPins
            }
            DataRegistry.user.isLoggedIn = true
            listener?.onData(responseBytes)
        } else {
            // The whole split list is logged, so a reply such as "False" appears as [False].
            InfoReporter.log(LogGroup.LOGIN_ENTRY, "Failed to login $data")
            DataRegistry.user.isLoggedIn = false
            listener?.onError()
        }
        // Runs after both branches so the cookie repository always mirrors the final isLoggedIn
        // value.
        CookieRepository.getInstance().setLoggedIn(DataRegistry.user.isLoggedIn)
    }
}
