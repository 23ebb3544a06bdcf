// Stand-in for the ICBC payment SDK (not served by any registry): a payment request.
package com.icbc.paysdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnionPayReq {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setCharset(String charset) { fields.put("charset", charset); }
    public void setAppId(String appId) { fields.put("app_id", appId); }
    public void setMsgId(String msgId) { fields.put("msg_id", msgId); }
    public void setFormat(String format) { fields.put("format", format); }
    public void setSignType(String signType) { fields.put("sign_type", signType); }
    public void setSign(String sign) { fields.put("sign", sign); }
    public void setTimestamp(String timestamp) { fields.put("timestamp", timestamp); }
    public void setBizContent(String bizContent) { fields.put("biz_content", bizContent); }
    public void setEncryptType(String encryptType) { fields.put("encrypt_type", encryptType); }
    public void setCa(String caCert) { fields.put("ca", caCert); }

    @Override
    public String toString() {
        return fields.toString();
    }
}
