/*
 * Mutable chat id and password, both "" until they are set.
 */
package brameza.commerce.model;

/**
 * The user's chat account (request 1's data).
 */
public class UserIMInfo {
    public String strIMId = "";
    public String strIMPwd = "";
}
