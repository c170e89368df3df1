/*
 * Holds the user fields returned by login as plain strings. Every setter stores its argument
 * unchanged and every getter returns it, with no checks, so unset fields read as null. Being
 * Serializable, an instance can be passed whole; no serialVersionUID is declared, so Java derives
 * one from the class shape. Log_userInfo is the only method with behaviour.
 */
package com.draneza.Zyecb.bean;

import com.draneza.Zyecb.util.PARAM;

import java.io.Serializable;

/**
 * 登录返回的用户信息
 */
public class UserInfo implements Serializable {
    /**
     * The serialized form depends on these field names and types, so renaming, adding or removing
     * one changes the derived serialVersionUID and stops older serialized instances from being
     * read back.
     */
    private String accessToken;
    private String bocnetLoginName;
    private String bocnetUserId;
    private String certId;
    private String certTy;
    private String clentId;
    private String client_secret;
    private String cusName;
    private String cusid;
    private String custId;
    private String firstCaptcha;
    private String mobile;
    private String ticketValue;
    private String uid;
    private String userID;
    private String useridgruop;

    /**
     * Writes one line through PARAM.LOG with the user id, client id and mobile as stored, and the
     * access token only as "null" when unset or "***" otherwise; the other fields are not logged.
     */
    public void Log_userInfo() {
        // the access token itself is never written to the log
        PARAM.LOG("--userInfo---userid:" + this.userID + "--clientid:"
                + this.clentId + "--accesstoken:" + (this.accessToken == null ? "null" : "***")
                + "----mobile--" + this.mobile);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getBocnetLoginName() {
        return this.bocnetLoginName;
    }

    public String getBocnetUserId() {
        return this.bocnetUserId;
    }

    public String getCertId() {
        return this.certId;
    }

    public String getCertTy() {
        return this.certTy;
    }

    public String getClentId() {
        return this.clentId;
    }

    public String getClient_secret() {
        return this.client_secret;
    }

    public String getCusName() {
        return this.cusName;
    }

    public String getCusid() {
        return this.cusid;
    }

    public String getCustId() {
        return this.custId;
    }

    public String getFirstCaptcha() {
        return this.firstCaptcha;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getTicketValue() {
        return this.ticketValue;
    }

    public String getUid() {
        return this.uid;
    }

    public String getUserID() {
        return this.userID;
    }

    public String getUseridgruop() {
        return this.useridgruop;
    }

    /**
     * The setters below mirror the fields one to one; passing null simply clears the field.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setBocnetLoginName(String bocnetLoginName) {
        this.bocnetLoginName = bocnetLoginName;
    }

    public void setBocnetUserId(String bocnetUserId) {
        this.bocnetUserId = bocnetUserId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public void setCertTy(String certTy) {
        this.certTy = certTy;
    }

    public void setClentId(String clentId) {
        this.clentId = clentId;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public void setCusName(String cusName) {
        this.cusName = cusName;
    }

    public void setCusid(String cusid) {
        this.cusid = cusid;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public void setFirstCaptcha(String firstCaptcha) {
        this.firstCaptcha = firstCaptcha;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setTicketValue(String ticketValue) {
        this.ticketValue = ticketValue;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUseridgruop(String useridgruop) {
        this.useridgruop = useridgruop;
    }

}
