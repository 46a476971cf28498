package im.potato.potato_sdk.state;

/**
 * The login screen's state; it holds nothing yet.
 */
public final class LoginState {
}
