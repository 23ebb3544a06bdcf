/*
 * Public-field holder of a message-history reply: totals at the top level plus a list of RowsBean,
 * one per transaction.
 */
package com.brameza.xuepay.entity;

import java.util.List;

/**
 * The user's message history (api 46): totals and one row a transaction.
 */
public class RspMessageJPsh {
    public boolean success;
    public String name;
    public int total;
    public double tranAmt;
    public int tranAmt1;
    public int tranAmt2;
    public String parm1;
    public String parm2;
    public String footer;
    public int tranNum;
    /**
     * getRows returns this same list, with no copy and no null guard.
     */
    public List<RowsBean> rows;

    public List<RowsBean> getRows() {
        return rows;
    }

    /**
     * One transaction row. getTitle exposes tranName and getTime exposes occTime as a list item's
     * title and time.
     */
    public static class RowsBean {
        public int ro;
        public String id;
        public String account;
        public String sno;
        public String accType;
        public String accName;
        public String tranCode;
        public String tranName;
        public String mercAcc;
        public String mercName;
        public double tranAmt;
        public int cardBal;
        public String occTime;
        public String oid;
        public String look;
        public String body;
        public String url;

        public String getTitle() {
            return tranName;
        }

        public String getTime() {
            return occTime;
        }
    }
}
