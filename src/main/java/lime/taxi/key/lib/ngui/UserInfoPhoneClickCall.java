/*
 * Kotlin no-argument callback that keeps a frmUserInfo and, on each invoke, runs its
 * onPhoneClicked and returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class UserInfoPhoneClickCall implements Function0 {
    public UserInfoPhoneClickCall(frmUserInfo target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onPhoneClicked();
        return null;
    }

    public final frmUserInfo target;
}
