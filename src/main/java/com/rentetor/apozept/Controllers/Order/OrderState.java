/*
 * Order lifecycle states with numeric codes and German display labels; the SEND label depends on
 * the globally configured pharmacy type.
 */
package com.rentetor.apozept.Controllers.Order;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Static;

public enum OrderState {
    CREATED(0),
    SEND(1),
    ACCEPTED(20),
    ORDERED(21),
    READYTOFETCH(30),
    READYTOSEND(40),
    SENDTOUSER(41),
    SENTTOUSER(42),
    DONE(50),

    CANCELEDBYSYSTEM(60),
    CANCELEDBYPHARMACY(61),
    CANCELEDBYUSER(62);

    private int numVal;

    OrderState(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Switches on the numeric code. Every current constant has a case, so the final null is never
     * returned for them. SEND reads the global customize controller, which must already be set.
     */
    public String getDescription() {
        switch (this.numVal) {
            case 0:
                return "Erstellt";
            case 1:
                if (Static.customizeController.pharmacyType == PharmacyType.LINDA)
                    return "Auftrag erhalten";
                return "Auftrag gesendet";
            case 20:
                return "Bestellung entgegengenommen";
            case 21:
                return "Ware bestellt";
            case 30:
                return "Ware abholbereit";
            case 40:
                return "Ware auslieferbereit";
            case 41:
                return "Ware unterwegs";
            case 42:
                return "Ware ausgeliefert";
            case 50:
                return "Bestellung abgeschlossen";

            case 60:
                return "Vorgang abgebrochen (System)";
            case 61:
                return "Vorgang abgebrochen (Apotheke)";
            case 62:
                return "Vorgang abgebrochen (User)";


        }

        return null;
    }

    /**
     * Unknown codes return null; OrderData.getLastStatus calls fromInt(0) to get CREATED.
     */
    public static OrderState fromInt(int iVal) {
        for (OrderState state : OrderState.values()) {
            if (state.getNumVal() == iVal) {
                return state;
            }
        }
        return null;
    }
}
