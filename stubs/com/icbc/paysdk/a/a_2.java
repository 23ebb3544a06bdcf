// Stand-in for the ICBC payment SDK (not served by any registry), under the name the caller uses: the bank's
// page hosts (c: pay host, d: mobile host).
package com.icbc.paysdk.a;

public class a_2 {
    public static String c;
    public static String d;
}
