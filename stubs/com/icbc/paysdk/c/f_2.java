// Stand-in for the ICBC payment SDK (not served by any registry), under the name the caller uses: a payment
// request. Setters as the caller uses them: a charset, b app id, c message id, d format, e sign type, f sign,
// g timestamp, h business content, i encrypt type, j CA certificate.
package com.icbc.paysdk.c;

import java.util.LinkedHashMap;
import java.util.Map;

public class f_2 {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void a(String charset) { fields.put("charset", charset); }
    public void b(String appId) { fields.put("app_id", appId); }
    public void c(String msgId) { fields.put("msg_id", msgId); }
    public void d(String format) { fields.put("format", format); }
    public void e(String signType) { fields.put("sign_type", signType); }
    public void f(String sign) { fields.put("sign", sign); }
    public void g(String timestamp) { fields.put("timestamp", timestamp); }
    public void h(String bizContent) { fields.put("biz_content", bizContent); }
    public void i(String encryptType) { fields.put("encrypt_type", encryptType); }
    public void j(String caCert) { fields.put("ca", caCert); }

    @Override
    public String toString() {
        return fields.toString();
    }
}
