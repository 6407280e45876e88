/*
 * Holds the e-prescriptions in two forms: a list of the non-deleted ones, newest first, and a map
 * by prescription id that also keeps deleted ones. Only the list is written to the encrypted
 * ePrescriptions.dat, so a deleted prescription is dropped from the file on the next save.
 * loadPrescriptions passes each stored record through addEPrescription without saving, while
 * adding with save set and deleting both rewrite the file. addToOrder hands a prescription to
 * Static.orderController.
 */
package com.rentetor.apozept.EPrescription;

import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Static;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EPrescriptionController {
    public ArrayList<EPrescription> ePrescriptions = new ArrayList<>();
    public Map<String, EPrescription> ePrescriptionsById = new HashMap<>();
    private int nextId = 10;

    public String createPrescriptionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A prescription whose id is already known replaces the old one: the old one leaves the list,
     * the map entry is overwritten, and the new one goes to the front unless it is marked deleted.
     */
    public void addEPrescription(EPrescription ePrescription, boolean save) {
        EPrescription alreadyKnown = ePrescriptionsById.get(ePrescription.prescriptionId);
        if (alreadyKnown != null) {
            ePrescriptionsById.remove(alreadyKnown);
            ePrescriptions.remove(alreadyKnown);
        }
        ePrescriptionsById.put(ePrescription.prescriptionId, ePrescription);
        if (!ePrescription.deleted) {
            ePrescriptions.add(0, ePrescription);
        }

        if (save) {
            savePrescriptions();
        }
    }

    /**
     * The object stays reachable through getEPrescription with deleted set, and the save that
     * follows leaves it out of the file.
     */
    public void deletePrescription(EPrescription ePrescription) {
        ePrescription.deleted = true;
        ePrescriptions.remove(ePrescription);
        savePrescriptions();
    }

    public EPrescription getEPrescription(String prescriptionId) {
        return ePrescriptionsById.get(prescriptionId);
    }

    /**
     * Appends a new item on every call, carrying the QR code text and the prescription id.
     */
    public void addToOrder(EPrescription ePrescription) {
        OrderItem orderItem = new OrderItem();
        orderItem.type = "ePrescription";
        orderItem.text = ePrescription.qrCodeString;
        orderItem.ePrescriptionId = ePrescription.prescriptionId;

        Static.orderController.actualOrderItems.add(orderItem);
    }

    /**
     * Writes the list in its current order, newest first, replacing the whole file.
     */
    public void savePrescriptions() {
        try {
            JSONObject data = new JSONObject();

            JSONArray prescriptionsJson = new JSONArray();
            for (EPrescription prescription : ePrescriptions) {
                prescriptionsJson.put(prescription.getAsJson());
            }

            data.put("prescriptions", prescriptionsJson);
            FileController.saveEncryptedJson("ePrescriptions.dat", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadPrescriptions() {
        try {
            JSONObject data = FileController.loadEncryptedJson("ePrescriptions.dat");
            if (data != null) {
                JSONArray prescriptionsJson = data.optJSONArray("prescriptions");
                if (prescriptionsJson != null) {
                    // Each addEPrescription puts its item at the front, so reading backwards
                    // restores the saved order: stored [A, B, C] is added as C, B, A and ends up
                    // as [A, B, C].
                    for (int i = prescriptionsJson.length() - 1; i >= 0; i--) { // newest items first
                        EPrescription ePrescription = new EPrescription();
                        ePrescription.setFromJson(prescriptionsJson.getJSONObject(i));
                        // save is false, so loading does not rewrite the file it is reading.
                        addEPrescription(ePrescription, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
