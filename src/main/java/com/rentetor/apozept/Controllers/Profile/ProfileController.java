/*
 * Keeps the user's profile settings and per-pharmacy consents in memory, stores them as encrypted
 * JSON in profile.dat and consents.dat through FileController, and syncs the user name and
 * consents with the server through Static.connectionController. loadOwnProfile reads the profile
 * first and then, when loadConsentsOnceFromServer is false, the cached consents. Each server call
 * changes memory and rewrites the matching file only when the response code is 0. The consent
 * calls pass the code on to the caller's PharmacyConsentCallback whatever it is. The four check
 * fields live in memory only, because saveOwnProfile doesn't write them.
 */
package com.rentetor.apozept.Controllers.Profile;

import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.Static;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileController {
    /**
     * These defaults hold only until a profile is loaded; a stored profile that lacks either key
     * turns the flag to false in loadOwnProfile.
     */
    public boolean isFirstOrder = true;
    public boolean isFirstStart = true;
    /**
     * When false, loadOwnProfile also reads the cached consents from consents.dat after the
     * profile.
     */
    public boolean loadConsentsOnceFromServer = true;
    public boolean alwaysBranches = false;
    public String pharmacyCustomerId;
    public String ownName;
    /**
     * Set as a trio with luhnPaybackNumber and eanPaybackNumber by setPaybackNumber, which derives
     * all three from one input and clears all three on null.
     */
    public String paybackNumber;
    public String luhnPaybackNumber;
    public String eanPaybackNumber;
    /**
     * Filled by setCheckPaybackData and cleared as a group by checkCheckPaybackData; these four
     * are not written to profile.dat, so they do not outlive the process.
     */
    public String checkEanPaybackNumber;
    public Integer checkPharmacyId;
    public Integer checkAscPaybackRequestId;
    public Boolean checkAllowed;
    public boolean hidePaybackHint = false;
    public boolean showDeliveryServiceInfo = false;
    public boolean showRepeatOrderStartUpInfo = false;
    public boolean showProductSearchInfo = false;
    public boolean showPayPalMeInfo = false;
    /**
     * Saved as an int; a profile without the key reads back as 1, the same as this default.
     */
    public Integer showRateInOrder = 1;
    public boolean lindaMessagesAllowed = false;
    public boolean showLindaInformationStartup = true;
    /**
     * A TreeMap keyed by pharmacyId holds at most one entry per pharmacy, and iteration, and so
     * the order written to consents.dat, follows ascending ids.
     */
    public Map<Integer, PharmacyConsentInfo> pharmacyConsents = new TreeMap<>();

    /**
     * Returns referrer.dat decoded as UTF-8, or null when the file is missing or empty.
     */
    public String getReferrer(){
        byte[] data = FileController.loadFile("referrer.dat");
        if (data != null && data.length > 0) {
            return new String(data, Charset.forName("UTF-8"));
        } else {
            return null;
        }
    }

    public void loadOwnProfile() {
        try {
            // With no stored profile the fields keep their current values, and the consent step
            // below still runs.
            JSONObject settings = FileController.loadEncryptedJson("profile.dat");
            if (settings != null) {
                // Without a fallback, optString yields an empty string for a missing key rather
                // than null.
                ownName = settings.optString("ownName");
                // A missing key reads as false here although the field starts as true, so the flag
                // stays true only while no profile.dat exists.
                isFirstOrder = settings.optBoolean("isFirstOrder", false);
                isFirstStart = settings.optBoolean("isFirstStart", false);
                pharmacyCustomerId = settings.optString("pharmacyCustomerId", null);
                loadConsentsOnceFromServer = settings.optBoolean("loadConsentsOnceFromServer", true);
                alwaysBranches = settings.optBoolean("alwaysBranches", false);
                paybackNumber = settings.optString("paybackNumber", null);
                luhnPaybackNumber = settings.optString("luhnPaybackNumber", null);
                eanPaybackNumber = settings.optString("eanPaybackNumber", null);
                hidePaybackHint = settings.optBoolean("hidePaybackHint", false);
                showDeliveryServiceInfo = settings.optBoolean("showDeliveryServiceInfo", false);
                showRepeatOrderStartUpInfo = settings.optBoolean("showRepeatOrderStartUpInfo", false);
                showProductSearchInfo = settings.optBoolean("showProductSearchInfo", false);
                showPayPalMeInfo = settings.optBoolean("showPayPalMeInfo", false);
                showRateInOrder = settings.optInt("showRateInOrder", 1);
                lindaMessagesAllowed = settings.optBoolean("lindaMessagesAllowed", false);
                showLindaInformationStartup = settings.optBoolean("showLindaInformationStartup", true);
            }
            if (!loadConsentsOnceFromServer) {
                loadConsents();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveOwnProfile() {
        try {
            JSONObject settings = new JSONObject();
            // org.json drops a key whose value is null, so null strings are not written and come
            // back through the null fallbacks in loadOwnProfile; ownName has no such fallback and
            // comes back as an empty string.
            settings.put("ownName", ownName);
            settings.put("isFirstOrder", isFirstOrder);
            settings.put("isFirstStart", isFirstStart);
            settings.put("pharmacyCustomerId", pharmacyCustomerId);
            settings.put("loadConsentsOnceFromServer", loadConsentsOnceFromServer);
            settings.put("alwaysBranches", alwaysBranches);
            settings.put("paybackNumber", paybackNumber);
            settings.put("luhnPaybackNumber", luhnPaybackNumber);
            settings.put("eanPaybackNumber", eanPaybackNumber);
            settings.put("hidePaybackHint", hidePaybackHint);
            settings.put("showDeliveryServiceInfo", showDeliveryServiceInfo);
            settings.put("showRepeatOrderStartUpInfo", showRepeatOrderStartUpInfo);
            settings.put("showProductSearchInfo", showProductSearchInfo);
            settings.put("showPayPalMeInfo", showPayPalMeInfo);
            settings.put("showRateInOrder", showRateInOrder);
            settings.put("lindaMessagesAllowed", lindaMessagesAllowed);
            settings.put("showLindaInformationStartup", showLindaInformationStartup);

            // The whole file is replaced, so a new profile field must be put here and read in
            // loadOwnProfile, or it will not survive a restart.
            FileController.saveEncryptedJson("profile.dat", settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ownName as "username". The profile is saved only after the server answers 0, so on
     * failure the new name stays in memory but not on disk. An exception while building the
     * request is printed, and nothing is sent.
     */
    public void sendUserName() {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("username", ownName);
            Static.connectionController.sendJson("setUsername", parameters, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer code, JSONObject content) {
                    if (code == 0){
                        saveOwnProfile();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field changes at once, before the server has answered.
     */
    public void setAndSendOwnName(String newName) {
        ownName = newName;
        sendUserName();
    }

    /**
     * Looks only at the local cache: a pharmacy counts as consented when any entry is stored for
     * its id.
     */
    public boolean hasPharmacyConsents(Integer pharmacyId, ArrayList<Integer> allowedIds) {
        return pharmacyConsents.get(pharmacyId) != null;
    }

    /**
     * Sends no parameters. On code 0, each returned pharmacy is put into the map, replacing an
     * entry with the same id and keeping entries the response leaves out, and then consents.dat is
     * rewritten. The callback gets the code in every case, also after a parse failure.
     */
    public void getConsents(PharmacyConsentCallback callback) {
        Static.connectionController.sendJson("getAcceptedConditions", null, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
            @Override
            public void onCallback(Integer code, JSONObject content) {
                if (code == 0){
                    try {
                        JSONArray pharmacies = content.getJSONArray("pharmacies");
                        for (int i = 0; i < pharmacies.length(); i++) {
                            JSONObject pharmacyJSON = pharmacies.getJSONObject(i);
                            PharmacyConsentInfo info = new PharmacyConsentInfo();
                            // getString and getInt throw on a missing field, which ends the loop:
                            // pharmacies parsed before it stay in the map, but saveConsents is
                            // skipped.
                            info.name = pharmacyJSON.getString("name");
                            info.pharmacyId = pharmacyJSON.getInt("pharmacyId");
                            info.city = pharmacyJSON.getString("city");
                            info.zip = pharmacyJSON.getString("zip");
                            info.street = pharmacyJSON.getString("street");
                            pharmacyConsents.put(info.pharmacyId, info);
                        }
                        saveConsents();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onCallback(code);
            }
        });
    }

    /**
     * The id leaves the cache and the file only after the server confirms with 0; other codes
     * leave the local consent in place. The callback runs on every response.
     */
    public void withdrawConsent(final Integer pharmacyId, final PharmacyConsentCallback callback) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("pharmacyId", pharmacyId);

            Static.connectionController.sendJson("withdrawConsent", parameters, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer code, JSONObject content) {
                    if (code == 0) {
                        pharmacyConsents.remove(pharmacyId);
                        saveConsents();
                    }
                    callback.onCallback(code);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each consent is written under its pharmacyId as a string key, so id 42 becomes key "42". The
     * file is rebuilt from the whole map on every call.
     */
    public void saveConsents() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<Integer, PharmacyConsentInfo> entry : pharmacyConsents.entrySet()){
                PharmacyConsentInfo info = entry.getValue();
                JSONObject infoJson = new JSONObject();
                infoJson.put("name", info.name);
                infoJson.put("pharmacyId", info.pharmacyId);
                infoJson.put("city", info.city);
                infoJson.put("zip", info.zip);
                infoJson.put("street", info.street);

                json.put(info.pharmacyId.toString(), infoJson);
            }
            FileController.saveEncryptedJson("consents.dat", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges into the current map without clearing it. The map key comes from each entry's
     * pharmacyId field, not from the JSON key. A failing entry stops the loop, and entries read
     * before it are kept.
     */
    public void loadConsents() {
        try {
            JSONObject json = FileController.loadEncryptedJson("consents.dat");
            if (json != null) {

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    JSONObject infoJson = json.getJSONObject(key);
                    if (infoJson != null) {
                        PharmacyConsentInfo info = new PharmacyConsentInfo();
                        info.name = infoJson.getString("name");
                        info.pharmacyId = infoJson.getInt("pharmacyId");
                        info.city = infoJson.getString("city");
                        info.zip = infoJson.getString("zip");
                        info.street = infoJson.getString("street");

                        pharmacyConsents.put(info.pharmacyId, info);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * viaBranch is sent only when true. On success, the consent is cached and saved only for a
     * direct acceptance. After an acceptance via a branch, hasPharmacyConsents stays false for
     * that id unless a later getConsents returns it.
     */
    public void acceptConsent(final PharmacyConsentInfo pharmacyConsent, final boolean viaBranch, final PharmacyConsentCallback callback) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("pharmacyId", pharmacyConsent.pharmacyId);
            if (viaBranch) {
                parameters.put("viaBranch", viaBranch);
            }
            Static.connectionController.sendJson("acceptedConditions", parameters, JsonRequestSendMode.LOGGEDIN, new JsonSocketResponseCallback() {
                @Override
                public void onCallback(Integer code, JSONObject content) {
                    if ((code == 0) && (!viaBranch)) {
                        pharmacyConsents.put(pharmacyConsent.pharmacyId, pharmacyConsent);
                        saveConsents();
                    }
                    callback.onCallback(code);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null input clears all three derived numbers; in either case the profile is saved at once.
     */
    public void setPaybackNumber(String newPaybackNumber) {
        if (newPaybackNumber == null) {
            paybackNumber = null;
            luhnPaybackNumber = null;
            eanPaybackNumber = null;
        } else {
            // The Luhn and EAN digits are computed over different fixed prefixes, so the two check
            // digits can differ.
            int[] luhnDigits = Helpers.getIntArrayFromString("308342" + newPaybackNumber);
            int[] eanDigits = Helpers.getIntArrayFromString("240" + newPaybackNumber);

            int luhnCheckDigit = Helpers.getLuhnCheckDigit(luhnDigits, false);
            int eanCheckDigit = Helpers.getEanGS1CheckDigit(eanDigits, false);

            // Example: a 9-digit input gives a 10-digit paybackNumber (the input plus the Luhn
            // digit), the only length maskedPaybackNumber accepts, while the other two fields
            // carry their prefix in front.
            paybackNumber = newPaybackNumber + luhnCheckDigit;
            luhnPaybackNumber = "308342" + newPaybackNumber + luhnCheckDigit;
            eanPaybackNumber = "240" + newPaybackNumber + eanCheckDigit;
        }

        saveOwnProfile();
    }

    /**
     * Example: paybackNumber "1234567890" gives substring(6) = "7890" and so "xxx xxx 7890"; null
     * or any other length gives null.
     */
    public String maskedPaybackNumber() {
        if ((paybackNumber == null) || (paybackNumber.length() != 10)) {
            return null;
        } else {
            return "xxx xxx " + paybackNumber.substring(6); // show the last 4 digits only
        }
    }

    /**
     * Values are stored as given, nulls included; checkCheckPaybackData later discards them if the
     * number or the pharmacy changes.
     */
    public void setCheckPaybackData(String checkEanPaybackNumber, Integer checkPharmacyId, Integer checkAscPaybackRequestId, Boolean checkAllowed) {
        this.checkEanPaybackNumber = checkEanPaybackNumber;
        this.checkPharmacyId = checkPharmacyId;
        this.checkAscPaybackRequestId = checkAscPaybackRequestId;
        this.checkAllowed = checkAllowed;
    }

    /**
     * Drops all four check values when the stored number or pharmacy differs from the arguments,
     * for example stored pharmacy 5 checked against 7 or against null. Nothing happens while
     * either stored value is null.
     */
    public void checkCheckPaybackData(String eanPaybackNumber, Integer pharmacyId) {
        if (checkEanPaybackNumber != null && checkPharmacyId != null) {
            if (    (!checkEanPaybackNumber.equals(eanPaybackNumber)) ||
                    (!checkPharmacyId.equals(pharmacyId))
            ) {
                checkEanPaybackNumber = null;
                checkPharmacyId = null;
                checkAscPaybackRequestId = null;
                checkAllowed = null;
            }
        }
    }
}
