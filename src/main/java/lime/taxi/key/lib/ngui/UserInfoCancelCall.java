/*
 * A do-nothing Kotlin no-argument callback that returns null. The private constructor makes the
 * static instance its only object.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * A stateless no-op callback, so one shared instance serves every dialog.
 */
public final class UserInfoCancelCall implements Function0 {
    public static final UserInfoCancelCall instance = new UserInfoCancelCall();

    private UserInfoCancelCall() {}

    @Override
    public final Object invoke() {
        return null;
    }
}
