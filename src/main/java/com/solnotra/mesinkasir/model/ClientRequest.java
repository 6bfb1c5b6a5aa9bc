/*
 * Request body carrying a token, an FCM id and a message, plus a bill id and proposed price that
 * callers set afterwards through setters.
 */
package com.solnotra.mesinkasir.model;

import java.util.Locale;

public class ClientRequest {
    String jwt, fcmId, message;
    int idRecvCheckBill, proposedBuyPrice;
    int appVersionCode;
    String lang;

    public ClientRequest(String jwt, String fcmId, String message) {
        this.jwt = jwt;
        this.fcmId = fcmId;
        this.message = message;
        // Always 386 from this constructor, and no getter or setter touches it afterwards.
        this.appVersionCode = 386;
        // Language code of the default locale at construction time, such as "en"; later locale
        // changes don't update this request.
        lang = Locale.getDefault().getLanguage();
        this.proposedBuyPrice = 0;
    }

    public String getFcmId() {
        return fcmId;
    }

    public int getIdRecvCheckBill() {
        return idRecvCheckBill;
    }

    public String getJwt() {
        return jwt;
    }

    public String getMessage() {
        return message;
    }

    public int getProposedBuyPrice() {
        return proposedBuyPrice;
    }

    public void setIdRecvCheckBill(int idRecvCheckBill) {
        this.idRecvCheckBill = idRecvCheckBill;
    }

    public void setProposedBuyPrice(int proposedBuyPrice) {
        this.proposedBuyPrice = proposedBuyPrice;
    }
}
