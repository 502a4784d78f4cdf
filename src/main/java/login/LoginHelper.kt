/*
 * normalizeUsername and formatUsername both return their input unchanged. createLoginHandler
 * builds a PasscodeInputContainer from the given context.
 */
package login

import android.content.Context
import com.calbeza.loginmodule.InputFieldHost
import com.calbeza.loginmodule.PasscodeInputContainer

class LoginHelper {
    companion object {
        fun normalizeUsername(username: String): String {
            return username
        }

        fun formatUsername(username: String): String {
            return username
        }

        fun createLoginHandler(context: Context): PasscodeInputContainer {
            // Each call returns a new instance, and none is cached.
            return PasscodeInputContainer(context)
        }
    }
}
