/*
 * Kotlin no-argument callback that keeps a frmUserInfo and, on each invoke, runs its
 * refreshDistrict and returns null.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

public final class UserInfoRefreshDistrictCall implements Function0 {
    public final frmUserInfo target;

    public UserInfoRefreshDistrictCall(frmUserInfo target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.refreshDistrict();
        return null;
    }
}
