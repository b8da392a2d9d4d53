/*
 * Kotlin no-argument callback that keeps a frmRegisterPinCode and, on each invoke, runs its
 * openResendSheet and returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class RegisterPinCodeResendCall implements Function0 {
    public final frmRegisterPinCode target;

    public RegisterPinCodeResendCall(frmRegisterPinCode target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.openResendSheet();
        return null;
    }
}
