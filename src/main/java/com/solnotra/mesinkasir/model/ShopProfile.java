/*
 * Holds a shop's profile: name, address, phone, SMS and WhatsApp numbers, description,
 * coordinates, last update text, message, and the fcmid, lang, jwt and currency strings. It also
 * has the shop detail id, status, user id and an isShown flag. Every field has a plain getter and
 * setter with no checks, so each field can be null or any int.
 */
package com.solnotra.mesinkasir.model;

public class ShopProfile {
    String shopName;
    String shopAddress;
    String phoneNumber;
    String smsNumber;
    String whatsApp;
    String shopDesc;
    /**
     * Both coordinates default to 0.0, so an unset location has the same value as a real point at
     * latitude 0, longitude 0.
     */
    double latitude, longitude;
    /**
     * Kept as an unparsed string; nothing here reads it as a date.
     */
    String lastUpdate;
    String message;
    String fcmid;
    String lang;
    String jwt;
    String currency;
    int idShopDetail;
    int status;
    /**
     * The int ids default to 0 until set.
     */
    int idUser;
    /**
     * Unlike the other ints, isShown starts at 1, so a new profile reads 1 until setIsShown
     * changes it.
     */
    int isShown = 1;

    public String getCurrency() {
        return currency;
    }

    public String getFcmid() {
        return fcmid;
    }

    public int getIdShopDetail() {
        return idShopDetail;
    }

    public int getIdUser() {
        return idUser;
    }

    public int getIsShown() {
        return isShown;
    }

    public String getJwt() {
        return jwt;
    }

    public String getLang() {
        return lang;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMessage() {
        return message;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public String getShopDesc() {
        return shopDesc;
    }

    public String getShopName() {
        return shopName;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public int getStatus() {
        return status;
    }

    public String getWhatsApp() {
        return whatsApp;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFcmid(String fcmid) {
        this.fcmid = fcmid;
    }

    public void setIdShopDetail(int idShopDetail) {
        this.idShopDetail = idShopDetail;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    /**
     * Accepts any int; nothing limits it to 0 or 1.
     */
    public void setIsShown(int isShown) {
        this.isShown = isShown;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Accepts any double; nothing checks the usual coordinate ranges.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public void setShopDesc(String shopDesc) {
        this.shopDesc = shopDesc;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWhatsApp(String whatsApp) {
        this.whatsApp = whatsApp;
    }
}
