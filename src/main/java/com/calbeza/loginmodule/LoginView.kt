/*
 * Shows a login panel that slides down from above, collects a username and password, and starts a
 * login request when the login button queries isActive. createChildren builds and wires the
 * children, registers this view as an app observer and a sports-config delegate, and loads the
 * "#LM#" stem content. The request reports back through onLoginSuccess or onLoginError. An error
 * inserts a failed-login view and grows it to its header height, and the next accepted attempt
 * collapses and removes it. animateIntoView unregisters both listeners, removes the popup and
 * slides the panel back up.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.y
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.theme.ThemeColors
import com.calbeza.appsflyermodule.AppsFlyerEvent
import com.calbeza.appsflyermodule.AppsFlyerTracker
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.KeyboardType
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import login.LoginHelper
import java.util.Calendar
import kotlin.math.floor
import kotlin.reflect.full.primaryConstructor

/**
 * Serves as the login button's state source, the login request's listener and both input fields'
 * delegate, so most of the flow comes back into this class.
 */
class LoginView(context: Context) : LayoutContainer(context),
    PopupComponent,
    ActiveStateSource,
    LoginListener2,
    SportsConfigDelegate,
    InputFieldDelegate {

    private val usernameBox = LoginHelper.createLoginHandler(context)
    private val usernameField = usernameBox.inputField
    private val passwordBox = PasscodeInputContainer(context)
    private val passwordField = passwordBox.inputField
    /**
     * Failed-login view, created on the first error and reused for later ones; it is null again
     * after the collapse that follows an accepted attempt.
     */
    private var spinner: FailedLoginView? = null
    /**
     * Only read inside createChildren, so it must be set before the children are built for the kml
     * checkbox to be added; its checked state is passed to login either way.
     */
    var canShowKML = false
    /**
     * Height tween of the failed-login view; the expand and collapse paths both cancel it before
     * starting their own, so only one runs at a time.
     */
    private var pendingAnimation: TweenAnimation? = null
    /**
     * Null until the first show; reset on each login success so onConfigParsed can measure its
     * two-second window.
     */
    private var loginStartTime: Long? = null
    private val kmlButton = RememberMeView(context)
    private val loginButton = LoginTransitionView(context)
    private val forgotLink = ContextualView(context)
    /**
     * Lazy, so the interactor is only created when the first valid attempt is made.
     */
    private val loginStandardRequest by lazy { LoginInteractor() }

    override var tapHandler: ((TapEvent) -> Unit)? = {}

    private val eyeIcon = BitmapView(context)

    override fun createChildren() {


        // Runs after the first layout pass only: slides the panel from one full height above down
        // to y 0 and then runs the intro; a height of 300 tweens y from -300 to 0 over 0.3
        // seconds.
        val layoutSpec = afterLayoutOnce(verticalLayout(10F, 20F, 10F, 15F)) {
            tween(
                setter = { value -> y = value },
                from = { -height },
                to = { 0F },
                duration = 0.3f,
                easing = Easings3.easeInOutCubic
            )
                .onComplete { animateIntro() }

            usernameField.icon?.let {
                // Centres the cross vertically on the username box and floors it to whole pixels;
                // box height 45 at y 10 with a 45-high icon gives y 10.
                it.y = floor((usernameBox.height - it.height) / 2 + usernameBox.y)
            }

            passwordField.icon?.let {
                // Uses a fixed 45 in place of the icon's height, the same size the eye area is
                // given in onLayoutRequested.
                it.y = floor((passwordBox.height - 45) / 2 + passwordBox.y)
            }
        }


        layout = layoutSpec

        // Keeps the width equal to the app's usable width on each update until animateIntoView
        // removes the observer.
        App.addObserver(this) {
            PopupManager.setRootY(PopupManager.offsetX)
            width = it.usableWidth
        }

        // Kept out of layout and placed far off-screen until the intro tween positions it.
        includeInLayout = false
        y = -1000F

        usernameField.contentType = KeyboardType.Text
        usernameField.autoCapitalizationType = null
        usernameField.caretColor = ThemeColors.ebony
        usernameField.fieldDelegate = this

        val crossImage = CrossIcon(context)
        usernameField.icon = crossImage
        // Clearing the text also hides the cross.
        crossImage.tapHandler = {
            usernameField.text = ""
            usernameField.icon?.visible = false
        }

        passwordField.contentType = KeyboardType.Password
        passwordField.caretColor = ThemeColors.ebony
        passwordField.fieldDelegate = this

        val eyeImage = ValidatedLayout(context)
        passwordField.icon = eyeImage
        // Each tap toggles between hidden and visible password input.
        eyeImage.tapHandler = {
            passwordField.contentType =
                if (passwordField.contentType == KeyboardType.Password) {
                    KeyboardType.VisiblePassword
                } else {
                    KeyboardType.Password
                }
        }

        eyeIcon.name = "loginmodule/Eye-Grey.png"

        loginButton.stateSource = this

        forgotLink.textFormat = LoginTextStyles.bodyFormat
        forgotLink.tapHandler = {
            LoginSingleton.getInstance().reset()

            after(0.3F) {
                // Builds the lost-login address from the configured domain with "www" replaced by
                // "members", then adds the user's platform id and language id; it opens 0.3
                // seconds after the reset.
                Navigator.navigateTo(
                    "${
                        DataRegistry.config.domain.toHostWithScheme()
                            .replace("www", "members")
                    }/redirectionapi/router?pageid=3&prdid=1&platformid=${DataRegistry.user.platformId}&lng=${DataRegistry.userSettings.languageId}"
                )
            }
        }

        usernameField.onChanged("username", ModuleName.LoginModule)
        passwordField.onChanged("password", ModuleName.LoginModule)
        forgotLink.onChanged("lostlogin", ModuleName.LoginModule)

        appendChild(usernameBox)
        appendChild(passwordBox)

        // The kml checkbox, when allowed, sits between the password box and the login button,
        // which shifts the child indexes that follow.
        if (canShowKML) {
            kmlButton.contentDescription = "kml"
            appendChild(kmlButton)
        }

        loginButton.contentDescription = "lmb"
        appendChild(loginButton)
        appendChild(forgotLink)
        appendChild(crossImage)
        appendChild(eyeImage)
        eyeImage.appendChild(eyeIcon)
        usernameField.contentDescription = "unf"
        passwordField.contentDescription = "pwd"

        // Registered here and removed in animateIntoView.
        DataRegistry.sportsConfig.addDelegate(this)
        // Uses the cached stem when present; otherwise it subscribes to the endpoint and builds
        // the views once the stem has arrived.
        DataRegistry.stemStore.getStem("#LM#")?.let(::populateStems) ?: run {
            DataRegistry.dispatcher.subscribe("#LM#", endpoint = "/apploginapi/getdata?a=1&") {
                DataRegistry.stemStore.getStem("#LM#")?.let(::populateStems)
            }
        }

        // Prefills the username from a stored cookie when one exists.
        CookieRepository.getInstance().getCookieValue("aaat", "un")?.let { username ->
            usernameField.text = username
        }
    }

    override fun onLayoutRequested() {

        // Sizes are set before the super call so that this same pass uses them.
        usernameBox.percentWidth = 1f
        usernameBox.height = 45f

        passwordBox.percentWidth = 1f
        passwordBox.height = 45f

        kmlButton.percentWidth = 1f

        loginButton.percentWidth = 1f
        loginButton.height = 45f

        forgotLink.paddingTop = 3f
        forgotLink.percentWidth = 1f
        forgotLink.height = 35f

        // The icons are placed after the layout because their x depends on the final width; if
        // either icon is missing, layout ends here.
        super.onLayoutRequested()

        (usernameField.icon ?: return).let { usernameCross ->
            (passwordField.icon ?: return).let { passwordEye ->
                passwordEye.height = 45f
                passwordEye.width = 45f

                // Puts both icons 10 px in from the right edge; a width of 320 with a 45 px icon
                // gives x 265.
                usernameCross.x = width - (usernameCross.width + 10)
                passwordEye.x = width - (passwordEye.width + 10)
                ValidatedLayout.alignOps.align(passwordEye, eyeIcon)
                ValidatedLayout.alignOps.centerVertically(passwordEye, eyeIcon)
            }
        }
    }

    override fun show() {
        // Only the first show records the start time and resets the singleton; later calls do
        // nothing.
        if (loginStartTime == null) {
            loginStartTime = Calendar.getInstance().timeInMillis
            LoginSingleton.getInstance().reset()
        }
    }

    /**
     * Reading this checks the input and, when it is valid, starts the login. It needs more than
     * one username character and more than three password characters: "ab" with "abcd" passes, "a"
     * fails. Valid boxes get a slate border and invalid ones stone; when the username fails, the
     * password border is left alone.
     */
    override val isActive: Boolean get() {
        val username = usernameField.text ?: ""
        val password = passwordField.text ?: ""

        return if (username.length > 1) {
            usernameBox.borderColor = ThemeColors.slate
            if (password.length > 3) {
                passwordBox.borderColor = ThemeColors.slate
                // The listener is set before each request so the result reaches onLoginSuccess or
                // onLoginError.
                loginStandardRequest.listener = this
                loginStandardRequest.login(username, password, kmlButton.checked)

                // A failed-login view that is showing shrinks from its current height to 0 and is
                // then detached and cleared.
                spinner?.let {

                    pendingAnimation?.cancel()

                    pendingAnimation = tween(
                        setter = { height: Float ->
                            spinner?.height = height
                            this@LoginView.notifyPather()
                        },
                        from = { spinner?.height ?: 0F },
                        to = { 0F },
                        duration = 0.2F
                    ).onComplete {
                        spinner?.detach()
                        spinner = null
                    }
                }

                // Inputs are dimmed while the request runs; onLoginError restores them to full
                // opacity.
                usernameField.alpha = 0.5f
                passwordField.alpha = 0.5f
                kmlButton.alpha = 0.5f
                forgotLink.alpha = 0.5f
                true
            } else {
                passwordBox.borderColor = ThemeColors.stone
                false
            }
        } else {
            usernameBox.borderColor = ThemeColors.stone
            false
        }
    }



    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.silver)
    }

    override fun onConfigParsed(flashVars: SportsConfig) {
        // The reset happens no earlier than two seconds after the login started.
        loginStartTime?.let {
            // If the config is parsed 500 ms after the start, the reset is posted 1500 ms later on
            // the main thread.
            val difference = Calendar.getInstance().timeInMillis - it
            if (difference < 2000L) {
                Handler(Looper.getMainLooper()).postDelayed({
                    resumeSession()
                }, 2000 - difference)
            } else {
                LoginSingleton.getInstance().reset()
            }
        } ?: run {
            LoginSingleton.getInstance().reset()
        }
    }

    private fun resumeSession() {
        LoginSingleton.getInstance().reset()
    }

    override fun onFocused() {
        // The field delegate's focus callback is forwarded as a tap on the login button.
        loginButton.handleTap()
    }

    override fun onCleared() {
        // If the username field had focus when it was cleared, the keyboard moves to the password
        // field.
        if (usernameField.hasFocus) {
            passwordField.showKeyboard()
        }
    }

    private fun animateIntro() {
        // Opens the keyboard only on screens taller than 600 dp, 0.2 seconds after the intro.
        if (App.heightDp > 600F) {
            after(0.2F) {
                usernameField.showKeyboard()
            }
        }

        DataRegistry.validator.invokeLater {
            PopupManager.setRootY(PopupManager.offsetX)
        }
    }

    /**
     * Unregisters from config and app updates, removes the popup and, 0.3 seconds after removal,
     * offers the fingerprint prompt; the panel slides from its y to -height.
     */
    fun animateIntoView() {
        DataRegistry.sportsConfig.removeDelegate(this)
        App.removeObserver(this)

        PopupManager.removePopup(this, 0F) {
            after(0.3f) {
                LoginSingleton.getInstance().promptFingerprintIfSupported()
            }
        }

        if (passwordField.hasFocus) {
            passwordField.hideKeyboard()
        }

        tween(
            setter = { y = it },
            from = { y },
            to = { -height },
            duration = 0.3F,
            easing = Easings3.easeInOutCubic
        ).onComplete { notifyPather() }
    }

    override fun onLoginSuccess() {

        // Restarts the timestamp so onConfigParsed measures its two seconds from this success.
        loginStartTime = Calendar.getInstance().timeInMillis

        loginButton.markExpanded()

        AppsFlyerTracker.trackEvent(AppsFlyerEvent.Login)
    }

    override fun onLoginError(reason: LoginErrorCode) {

        loginButton.reset()

        Haptics.error(this)

        // Reuses the existing failed-login view on repeated errors and only creates one the first
        // time.
        val spinner = spinner ?: FailedLoginView(context).let {
            spinner = it
            it
        }

        // A new view of height 0 starts at 1, while an existing one keeps its current height.
        val targetHeight = if (spinner.height > 0) spinner.height else 1f

        spinner.width = width

        spinner.height = targetHeight

        // Index 2 places it right after the username and password boxes.
        insertChild(spinner, 2)

        // Runs once after the next layout, clears itself, then tweens the height from the start
        // value to headerHeight over 0.2 seconds, cancelling any tween still running.
        spinner.postLayout = {

            spinner.height = targetHeight

            spinner.postLayout = null

            pendingAnimation?.cancel()

            pendingAnimation = tween(
                setter = { height: Float ->
                    spinner.height = height
                    this@LoginView.notifyPather()
                },
                from = { targetHeight },
                to = { spinner.headerHeight },
                duration = 0.2F
            )
        }

        spinner.notifyPather()

        // Restores the inputs that isActive dimmed.
        usernameField.alpha = 1f
        passwordField.alpha = 1f
        kmlButton.alpha = 1f
        forgotLink.alpha = 1f
    }

    /**
     * A 45 by 45 transparent view that draws two 1 px khaki diagonals, (17,17)-(29,29) and
     * (17,29)-(29,17), forming a 12 px cross near its centre.
     */
    class CrossIcon(context: Context) : ValidatedLayout(context) {

        private val points = arrayOf(
            Point2(17F, 17F),
            Point2(29F, 29F),
            Point2(17F, 29F),
            Point2(29F, 17F)
        )

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.khaki, 1F, points[0], points[1])
            graphics.drawLine(ThemeColors.khaki, 1F, points[2], points[3])
        }

        override fun createChildren() {
            width = 45F
            height = 45F
            this.markTransparent()
        }
    }

    // Builds a view for each child stem, with a nested view for each of its children.
    private fun populateStems(stem: Stem) {
        // Each visible child's Type string picks a view class from firstTypeMap, with a missing
        // type looked up as an empty string; unknown types are skipped, and each matching class is
        // built through its primary constructor with the context.
        for (stem1 in stem.visibleChildren) {
            LoginTextStyles.firstTypeMap[stem1.data.getString(HashedValue.Type) ?: ""]
                ?.let { it.primaryConstructor?.call(context) as StemView? }?.let { stemView ->

                    stemView.stem = stem1

                    this.appendChild(stemView)

                    for (stem2 in stem1.visibleChildren) {
                        // The nested view class is looked up from the parent stem's type, so every
                        // child of one parent gets the same view class.
                        LoginTextStyles.secondTypeMap[stem1.data.getString(HashedValue.Type) ?: ""]
                            ?.let { it.primaryConstructor?.call(context) as StemAttributeTextView? }
                            ?.let { childView ->
                                childView.stem = stem2

                                stemView.appendChild(childView)
                            }
                    }
                }
        }
    }
}
