/*
 * Kotlin no-argument callback holding a frmUserInfo; each invoke calls its onSaveClicked and
 * returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class UserInfoSaveCall implements Function0 {
    public final frmUserInfo target;

    public UserInfoSaveCall(frmUserInfo target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onSaveClicked();
        return null;
    }
}
