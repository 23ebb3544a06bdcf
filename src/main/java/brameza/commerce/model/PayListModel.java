/*
 * A pay account read from a JSON object. Each field is a public string, "" when its key is
 * missing, and can still be changed after parsing.
 */
package brameza.commerce.model;

import org.json.JSONObject;

/**
 * A pay account of api 40 (keys NAME, SNAME, ID, ACCOUNT, VALUE, PARAM5; PARAM5 is where its codes are asked).
 */
public class PayListModel {
    public String name;
    public String sname;
    public String id;
    public String account;
    public String value;
    public String param5;

    public PayListModel(JSONObject json) {
        name = json.optString("NAME");
        sname = json.optString("SNAME");
        id = json.optString("ID");
        account = json.optString("ACCOUNT");
        value = json.optString("VALUE");
        param5 = json.optString("PARAM5");
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the same value as the public param5 field.
     */
    public String getBarcodeUrl() {
        return param5;
    }
}
