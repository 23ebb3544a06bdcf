// Stand-in for the ICBC payment SDK (not served by any registry): the bank's page hosts (the pay list host and
// the mobile bank host).
package com.icbc.paysdk.constants;

public class Constants {
    public static String PAY_LIST_IP;
    public static String Start_B2C_IP;
}
