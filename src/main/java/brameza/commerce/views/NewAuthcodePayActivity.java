package brameza.commerce.views;

import brameza.commerce.views.auth_code.AuthCodeActivity;

/**
 * The auth code screen of the schools on the new payment platform: the same code screen.
 */
public class NewAuthcodePayActivity extends AuthCodeActivity {
}
