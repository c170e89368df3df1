/*
 * Serializable data holder for one card a customer has bound. It has ten String fields with plain
 * getters and setters that do no checking or conversion.
 */
package com.quavovik.minipay.lib.business.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding or removing a
 * field makes objects serialized before the change unreadable.
 */
public class CustCardBean implements Serializable {

private String custNo;
private String actName;
private String cardSeq;
private String cardNo;
/**
 * Kept apart from cardNo, and neither setter updates the other, so whoever fills the bean must set
 * both.
 */
private String screenCardNo;
private String cardTailNo;
private String openBank;
private String bindType;
private String bindSrc;
/**
 * Stored as a string, not a boolean, so the value that marks the default card is whatever the code
 * filling the bean puts here.
 */
private String defCard;

public String getCustNo() {
	return custNo;
}
public void setCustNo(String custNo) {
	this.custNo = custNo;
}
public String getActName() {
	return actName;
}
public void setActName(String actName) {
	this.actName = actName;
}
public String getCardTailNo() {
	return cardTailNo;
}
public void setCardTailNo(String cardTailNo) {
	this.cardTailNo = cardTailNo;
}
public String getOpenBank() {
	return openBank;
}
public void setOpenBank(String openBank) {
	this.openBank = openBank;
}
public String getBindType() {
	return bindType;
}
public void setBindType(String bindType) {
	this.bindType = bindType;
}
public String getBindSrc() {
	return bindSrc;
}
public void setBindSrc(String bindSrc) {
	this.bindSrc = bindSrc;
}
public String getCardNo() {
	return cardNo;
}
public void setCardNo(String cardNo) {
	this.cardNo = cardNo;
}
public String getScreenCardNo() {
	return screenCardNo;
}
public void setScreenCardNo(String screenCardNo) {
	this.screenCardNo = screenCardNo;
}
public String getDefCard() {
	return defCard;
}
public void setDefCard(String defCard) {
	this.defCard = defCard;
}
public String getCardSeq() {
	return cardSeq;
}
public void setCardSeq(String cardSeq) {
	this.cardSeq = cardSeq;
}


}
