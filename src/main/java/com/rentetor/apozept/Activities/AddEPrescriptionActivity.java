/*
 * Scans QR codes with the camera, reads an e-prescription id from the scanned JSON, fetches that
 * prescription from the server, stores it and opens its detail screen. foundBarcode stops the
 * camera first, so no further frames are handled while the request runs, and restarts scanning
 * when the text cannot be parsed. loadPrescription sends a logged-in request. On callback code 0
 * with prescriptionData it Base64-decodes the data to XML, fills an EPrescription that also keeps
 * the raw scan text, adds it to the shared controller and opens ShowEPrescriptionActivity.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.rentetor.apozept.EPrescription.EPrescription;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONObject;

public class AddEPrescriptionActivity extends CameraBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_eprescription);

        // load camera
        SurfaceView cameraView = (SurfaceView)findViewById( R.id.cameraView );
        // Limiting the detector to QR codes means foundBarcode only receives QR payloads.
        this.init(cameraView, Barcode.QR_CODE);
    }

    private void loadPrescription(String id, final String qrCodeString) {
        try {
            // load prescription from server
            JSONObject sendJSON = new JSONObject();
            sendJSON.put("ePrescriptionId", id);
            final AddEPrescriptionActivity self = this;
            // The callback may run after this method has returned, so the activity is captured as
            // self for building the Intent.
            Static.connectionController.sendJson("getEPrescription", sendJSON, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer callbackCode, JSONObject response) {
                    // Only callback code 0 with a prescriptionData field leads anywhere; any other
                    // result does nothing here.
                    if (callbackCode == 0) {
                        String base64 = response.optString("prescriptionData", null);
                        if (base64 != null) {
                            // The bytes are turned into text with the platform default charset and
                            // then parsed as XML.
                            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
                            String text = new String(data);

                            // add e-prescription
                            EPrescription ePrescription = new EPrescription();
                            // The raw scanned JSON is stored alongside the parsed prescription
                            // data.
                            ePrescription.qrCodeString = qrCodeString;
                            ePrescription.loadFromXML(text);
                            Static.ePrescriptionController.addEPrescription(ePrescription, true);

                            // open show eprescription
                            Intent intent = new Intent(self, ShowEPrescriptionActivity.class);
                            // The new prescription's id and an origin marker are passed to the
                            // detail screen.
                            intent.putExtra("ePrescriptionId", ePrescription.prescriptionId);
                            intent.putExtra("from", "AddEPrescription");
                            startActivity(intent);
                            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // Exceptions from building the request are only logged.
            e.printStackTrace();
        }
    }

    @Override
    protected void foundBarcode(String text) {
        // stop camera
        stopCamera();
        Log.d("scanned barcode", text);

        try {
            // json
            JSONObject json = new JSONObject(text);
            // Expects a payload shaped like {"eprescription":{"eprescriptionID":...}}; a missing
            // key makes getJSONObject throw, and the catch below resumes scanning.
            json = json.getJSONObject("eprescription");
            if (json != null) {
                String prescriptionId = json.optString("eprescriptionID");

                if (prescriptionId != null) {

                    // The full scanned text, not only the id, is passed on so that the stored
                    // prescription can keep it.
                    loadPrescription(prescriptionId, text);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // not an e-prescription code: scan on
            startCamera();
        }
    }
}
