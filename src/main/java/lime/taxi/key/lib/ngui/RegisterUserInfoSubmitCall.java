/*
 * Kotlin no-argument callback that keeps a frmRegisterUserInfo and, on each invoke, runs its
 * submitFromOutside and then returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class RegisterUserInfoSubmitCall implements Function0 {
    public final frmRegisterUserInfo target;

    public RegisterUserInfoSubmitCall(frmRegisterUserInfo target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.submitFromOutside();
        return null;
    }
}
