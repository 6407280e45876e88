/*
 * Fetches pharmacy data over the JSON socket connection and turns the responses into PharmacyInfo
 * objects. loadPharmacyInfo requests one pharmacy by id, fills a PharmacyInfo from the response's
 * "pharmacy" object, caches it in pharmaciesById and hands it to its callback.
 * loadPharmacyBranches requests the branches of a main pharmacy, optionally near a position, and
 * hands back an array. Both requests use LOGGEDIN mode and deliver their result through the
 * response callback; a non-zero status leads to a null result.
 */
package com.rentetor.apozept.Controllers.Pharmacy;

import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.Static;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PharmacyController {

    /**
     * Cache keyed by pharmacy id and filled only by loadPharmacyInfo; reloading the same id
     * replaces the earlier entry, and the TreeMap keeps entries ordered by id.
     */
    public Map<Integer, PharmacyInfo> pharmaciesById = new TreeMap<Integer,PharmacyInfo>();
    public PharmacyInfo scannedPharmacyInfo = null;
    public int scannedPharmacyTermsOfUseAccepted = 0;
    public int scannedPharmacyAgreementAccepted = 0;

    /**
     * On status 0 the "pharmacy" object is parsed, stored in pharmaciesById and passed to the
     * callback; any other status passes null. If reading the response throws, the trace is printed
     * and no callback follows. The callback may be null here.
     */
    public void loadPharmacyInfo(final int pharmacyId, final PharmacyControllerLoadedPharmacyInfoCallback callback) {
        try {
            JSONObject jsonInput = new JSONObject();
            jsonInput.put("pharmacyId", pharmacyId);
            Static.connectionController.sendJson("getPharmacyInfo", jsonInput, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer status, JSONObject json) {
                    if (status == 0) {
                        try {
                            PharmacyInfo info = new PharmacyInfo();
                            info.setFromJson(json.getJSONObject("pharmacy"));
                            // setFromJson reads pharmacyId from the response and yields 0 when the
                            // key is absent; overwriting it with the requested id keeps the cache
                            // key equal to what the caller asked for.
                            info.pharmacyId = pharmacyId;
                            pharmaciesById.put(info.pharmacyId, info);
                            if (callback != null) {
                                callback.onCallback(info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (callback != null) {
                        callback.onCallback(null);
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Latitude and longitude are each sent only when non-null. Status 0 yields an array, which is
     * empty when there is no "pharmacies" list; if an item fails to parse, the items read before
     * it are still returned. A failed status or an error while sending yields null. Unlike
     * loadPharmacyInfo, the callback must not be null, and results are not put into
     * pharmaciesById.
     */
    public void loadPharmacyBranches(int mainPharmacyId, Double latitude, Double longitude, final PharmacyControllerLoadedPharmacyBranchesCallback callback) {
        try {
            JSONObject jsonInput = new JSONObject();
            jsonInput.put("pharmacyId", mainPharmacyId);
            if (latitude != null) jsonInput.put("latitude", latitude);
            if (longitude != null) jsonInput.put("longitude", longitude);
            Static.connectionController.sendJson("getPharmacyBranches", jsonInput, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer status, JSONObject json) {
                    ArrayList<PharmacyInfo> branches = new ArrayList<>();
                    if (status == 0) {
                        try {
                            JSONArray items = json.optJSONArray("pharmacies");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {

                                    JSONObject item = items.getJSONObject(i);
                                    PharmacyInfo info = new PharmacyInfo();
                                    info.setFromJson(item);
                                    branches.add(info);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callback.onCallback(branches.toArray(new PharmacyInfo[0]));
                    } else {
                        callback.onCallback(null);
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            callback.onCallback(null);
        }
    }
}
