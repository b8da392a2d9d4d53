package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmRegisterPhone.showCountryDropdown and returns
 * null.
 */
public final class RegisterPhoneCountryDropdownCall implements Function0 {
    public final frmRegisterPhone target;

    public RegisterPhoneCountryDropdownCall(frmRegisterPhone target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.showCountryDropdown();
        return null;
    }
}
