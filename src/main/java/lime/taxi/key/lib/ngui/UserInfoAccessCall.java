package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * A stateless no-op callback, so one shared instance serves every dialog.
 */
public final class UserInfoAccessCall implements Function0 {
    public static final UserInfoAccessCall instance = new UserInfoAccessCall();

    private UserInfoAccessCall() {}

    @Override
    public final Object invoke() {
        return null;
    }
}
