/*
 * Holds one pharmacy's address, contact, flag and opening-hour data and converts it to and from
 * JSON. setFromJson fills the fields from a server object, rebuilding the seven per-weekday
 * OpeningTime lists and the branch ids. getAsJson writes the same shape back, nesting images,
 * flags, openingHours and deliveryService. getOpeningStrings, isOpen and getOpeningInfo index
 * openingTimes from 0 = Monday to 6 = Sunday and rely on setFromJson having filled its slots. The
 * current time is the device clock shifted by the server offset, read in the Europe/Berlin time
 * zone.
 */
package com.rentetor.apozept.Controllers.Pharmacy;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.HelperClasses.DateUtil;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PharmacyInfo {
    public Integer pharmacyId;
    public String name;
    public String city;
    public String country;
    public String phone;
    public String street;
    public String state;
    public String zip;
    public Integer distance;
    public Double latitude;
    public Double longitude;
    /**
     * Seven slots, from index 0 = Monday to 6 = Sunday; they stay null until setFromJson creates
     * an OpeningTime for each, so the methods that read them need that call first.
     */
    public OpeningTime[] openingTimes = new OpeningTime[7];
    /**
     * Turned on only when at least one weekday interval has been read; while it is false, isOpen
     * returns -1.
     */
    public boolean hasOpeningTimes = false;
    public String mail;
    public String homepage;
    public Integer status;
    public String webShopUrl;
    public Integer active;
    public String ownerFirstname;
    public String ownerLastname;
    public boolean test = false;
    public Integer deleted = 0;
    public Integer payback = 0;
    public Integer paybackActivated = 0;
    public Integer paybackEnabled = 0;
    public String finderIcon;
    public String chatIcon;
    public String logoBanner;
    public String appLogo;
    public Integer linda;
    public boolean paypalMe = false;

    /**
     * Ids of branch pharmacies read from the "branches" array; non-numeric entries become 0
     * through optInt.
     */
    public ArrayList<Integer> branches = new ArrayList<Integer>();
    public boolean deliveryService = false;
    /**
     * Starts empty, so getAsJson always writes a zipCodes array, even when no deliveryService
     * object was read.
     */
    public String[] deliveryZipCodes = new String[0];


    /**
     * Serializes one weekday as an array of {"start","end"} objects, pairing startTime and endTime
     * by index. The two lists must have equal length; otherwise get on endTime throws, the error
     * is printed and the day's key is not written.
     */
    private void addOpeningDay(JSONObject obj, OpeningTime t, String key) {
        try {
            JSONArray day = new JSONArray();
            for (int i = 0; i < t.startTime.size(); i++) {
                JSONObject interval = new JSONObject();

                interval.put("start", t.startTime.get(i));
                interval.put("end", t.endTime.get(i));

                day.put(interval);
            }
            obj.put(key, day);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flat fields go at the top level, the three image names under "images", paypalMe under
     * "flags", the intervals under "openingHours" keyed by English day name, and delivery data
     * under "deliveryService". Returns null if building the object throws.
     */
    public JSONObject getAsJson() {
        try {
            JSONObject ret = new JSONObject();

            // putOpt leaves out keys whose value is null, so unset boxed fields such as distance
            // or latitude are absent from the output rather than written as null.
            ret.putOpt("pharmacyId", pharmacyId);
            ret.putOpt("name", name);
            ret.putOpt("city", city);
            ret.putOpt("country", country);
            ret.putOpt("phone", phone);
            ret.putOpt("street", street);
            ret.putOpt("state", state);
            ret.putOpt("zip", zip);
            ret.putOpt("distance", distance);
            ret.putOpt("latitude", latitude);
            ret.putOpt("longitude", longitude);
            ret.putOpt("mail", mail);
            ret.putOpt("homepage", homepage);
            ret.putOpt("status", status);
            ret.putOpt("webShopUrl", webShopUrl);
            ret.putOpt("active", active);
            ret.putOpt("ownerFirstname", ownerFirstname);
            ret.putOpt("ownerLastname", ownerLastname);
            ret.putOpt("deleted", deleted);
            ret.putOpt("payback", payback);
            ret.putOpt("paybackActivated", paybackActivated);
            ret.putOpt("paybackEnabled", paybackEnabled);
            ret.putOpt("finderIcon", finderIcon);
            ret.putOpt("linda", linda);

            JSONObject images = new JSONObject();
            images.putOpt("chatIcon", chatIcon);
            images.putOpt("logoBanner", logoBanner);
            images.putOpt("appLogo", appLogo);
            ret.put("images", images);

            JSONObject flags = new JSONObject();
            flags.putOpt("paypalMe", paypalMe);
            ret.put("flags", flags);

            JSONArray branchesArray = new JSONArray();
            for (int i = 0; i < branches.size(); i++) {
                branchesArray.put(branches.get(i));
            }
            ret.putOpt("branches", branchesArray);

            JSONObject openingHours = new JSONObject();
            addOpeningDay(openingHours, openingTimes[0], "monday");
            addOpeningDay(openingHours, openingTimes[1], "tuesday");
            addOpeningDay(openingHours, openingTimes[2], "wednesday");
            addOpeningDay(openingHours, openingTimes[3], "thursday");
            addOpeningDay(openingHours, openingTimes[4], "friday");
            addOpeningDay(openingHours, openingTimes[5], "saturday");
            addOpeningDay(openingHours, openingTimes[6], "sunday");
            ret.putOpt("openingHours", openingHours);

            JSONObject deliveryServiceObject = new JSONObject();
            deliveryServiceObject.putOpt("active", deliveryService);
            JSONArray zipCodesArray = new JSONArray();
            for (int i = 0; i < deliveryZipCodes.length; i++) {
                zipCodesArray.put(deliveryZipCodes[i]);
            }
            deliveryServiceObject.putOpt("zipCodes", zipCodesArray);
            ret.putOpt("deliveryService", deliveryServiceObject);

            return ret;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses one weekday's array of interval objects into openingTimes[weekday]. An absent day
     * arrives as null and adds nothing, and entries that are not objects are skipped. Each kept
     * interval appends one start and one end, which keeps both lists the same length, and marks
     * hasOpeningTimes.
     */
    private void addOpeningDay(JSONArray day, int weekday) {
        if (day == null) return;

        for (int i = 0; i < day.length(); i++) {
            JSONObject obj = day.optJSONObject(i);
            if (obj == null) continue;

            String start = obj.optString("start");
            String end = obj.optString("end");
            if (start == null || end == null) continue;

            hasOpeningTimes = true;
            openingTimes[weekday].startTime.add(start);
            openingTimes[weekday].endTime.add(end);
        }
    }

    /**
     * Scalar fields are always overwritten, with optString yielding "" and optInt yielding 0 for
     * missing keys. The nested image, flag and delivery values change only when their object is
     * present, and test is only ever set to true here.
     */
    public void setFromJson(JSONObject json) {
        pharmacyId = json.optInt("pharmacyId");
        name = json.optString("name");
        city = json.optString("city");
        country = json.optString("country");
        phone = json.optString("phone");
        street = json.optString("street");
        state = json.optString("state");
        zip = json.optString("zip");
        distance = Helpers.JsonGetIntegerOrNull(json, "distance");
        latitude = Helpers.JsonGetDoubleOrNull(json, "latitude");
        longitude = Helpers.JsonGetDoubleOrNull(json, "longitude");
        mail = json.optString("mail");
        homepage = json.optString("homepage");
        status = Helpers.JsonGetIntegerOrNull(json, "status");
        webShopUrl = json.optString("webShopUrl");
        active = Helpers.JsonGetIntegerOrNull(json, "active");
        ownerFirstname = json.optString("ownerFirstname");
        ownerLastname = json.optString("ownerLastname");
        deleted = json.optInt("deleted", 0);
        payback = json.optInt("payback", 0);
        paybackActivated = json.optInt("paybackActivated", 0);
        paybackEnabled = json.optInt("paybackEnabled", 0);
        // The null default keeps finderIcon null when the key is missing, unlike the other
        // strings, which become "".
        finderIcon = json.optString("finderIcon", null);
        linda = Helpers.JsonGetIntegerOrNull(json, "linda");

        JSONObject images = json.optJSONObject("images");
        if (images != null) {
            chatIcon = images.optString("chatIcon");
            logoBanner = images.optString("logoBanner");
            appLogo = images.optString("appLogo");
        }

        JSONObject flags = json.optJSONObject("flags");
        if (flags != null) {
            paypalMe = flags.optBoolean("paypalMe");
        }

        // Only the number 1 turns test on; a missing key reads as 0.
        if (json.optInt("test", 0) == 1) {
            test = true;
        }

        // Fresh OpeningTime objects are created before parsing, so a second call replaces the week
        // instead of appending to the old intervals.
        for (int i = 0; i < 7; i++) {
            openingTimes[i] = new OpeningTime();
        }

        // Reset before parsing, so a pharmacy whose new data has no hours reports -1 from isOpen.
        hasOpeningTimes = false;
        JSONObject openingHours = json.optJSONObject("openingHours");
        if (openingHours != null) {
            addOpeningDay(openingHours.optJSONArray("monday"), 0);
            addOpeningDay(openingHours.optJSONArray("tuesday"), 1);
            addOpeningDay(openingHours.optJSONArray("wednesday"), 2);
            addOpeningDay(openingHours.optJSONArray("thursday"), 3);
            addOpeningDay(openingHours.optJSONArray("friday"), 4);
            addOpeningDay(openingHours.optJSONArray("saturday"), 5);
            addOpeningDay(openingHours.optJSONArray("sunday"), 6);
        }

        // Cleared for the same reason, so repeated calls do not accumulate ids.
        branches.clear();
        JSONArray branchesArray = json.optJSONArray("branches");
        if (branchesArray != null) {
            for (int i = 0; i < branchesArray.length(); i++) {
                branches.add(branchesArray.optInt(i));
            }
        }

        JSONObject deliveryServiceObject = json.optJSONObject("deliveryService");
        if (deliveryServiceObject != null) {
            deliveryService = deliveryServiceObject.optBoolean("active", false);
            JSONArray zipCodesArray = deliveryServiceObject.optJSONArray("zipCodes");
            if (zipCodesArray != null) {
                // The array is sized to the JSON length; optString turns non-string entries into
                // their text, so a number 10115 becomes "10115".
                deliveryZipCodes = new String[zipCodesArray.length()];
                for (int i = 0; i < deliveryZipCodes.length; i++) {
                    deliveryZipCodes[i] = zipCodesArray.optString(i);
                }
            }
        }
    }

    /**
     * Fills the caller's two lists in parallel: openingDays gets German day abbreviations and
     * openingHours gets the matching intervals as "start-end" lines. Consecutive open days with
     * identical intervals share one entry, so Monday to Friday at 08:00-18:00 gives "Mo, Di, Mi,
     * Do, Fr" with a single hours line. Days without intervals are skipped and do not reset the
     * comparison, so equal hours on Monday and Wednesday around a closed Tuesday merge into "Mo,
     * Mi".
     */
    public void getOpeningStrings(ArrayList<String> openingDays, ArrayList<String> openingHours) {
        // "_" can never equal a built interval string, because that always contains "-", so the
        // first open day always starts a new entry.
        String lastTimes = "_";

        for (int i = 0; i < 7; i++) { // 0 = Monday
            OpeningTime t = openingTimes[i];

            if (t.startTime.size() > 0) {
                String thisTimes = "";
                for (int j = 0; j < t.startTime.size(); j++) {
                    if (j > 0) thisTimes += "\n";
                    thisTimes += t.startTime.get(j) + "-" + t.endTime.get(j);
                }

                String day = "";

                switch (i) {
                    case 0:
                        day = "Mo";
                        break;
                    case 1:
                        day = "Di";
                        break;
                    case 2:
                        day = "Mi";
                        break;
                    case 3:
                        day = "Do";
                        break;
                    case 4:
                        day = "Fr";
                        break;
                    case 5:
                        day = "Sa";
                        break;
                    case 6:
                        day = "So";
                        break;
                }

                // A merge only extends the last openingDays entry; openingHours already holds the
                // identical text, so nothing is added to it.
                if (thisTimes.equals(lastTimes)) {
                    String lastDay = openingDays.get(openingDays.size() - 1) + ", " + day;
                    openingDays.set(openingDays.size() - 1, lastDay);
                }
                else {
                    openingDays.add(day);
                    openingHours.add(thisTimes);
                }
                lastTimes = thisTimes;
            }
        }
    }

    /**
     * Returns -1 when no hours are known, 0 when closed and 1 when open. Only today's first start
     * and last end are compared, so with 08:00-12:00 and 14:00-18:00 any minute from 480 up to
     * 1079, including 13:00, counts as open.
     */
    public int isOpen() {
        if (!hasOpeningTimes) return -1; // UNKNOWN
        Date now = new Date();
        // Adds timeDiffToServer as milliseconds to the device clock before the weekday and time
        // are read.
        now.setTime(now.getTime() + Static.mainController.timeDiffToServer);

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        cal.setTime(now);

        // monday: 2, tuesday: 3, wednesday: 4, thursday: 5, friday: 6, saturday: 7, sunday: 1

        int day = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY);
        // Calendar numbers Sunday 1 and Monday 2, so subtracting MONDAY gives 0 for Monday;
        // Wednesday gives 4 - 2 = 2. Only Sunday goes negative (-1), and it is moved to 6.
        if (day < 0) day = 6;

        // Minutes since midnight, so 14:35 gives 14 * 60 + 35 = 875.
        int currentTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        OpeningTime todayTimeline = openingTimes[day];

        if (todayTimeline.startTime.size() == 0) {
            // am heutigen tag keine öffnungszeiten -> geschlossen
            return 0; // CLOSED
        }

        String startTime = todayTimeline.startTime.get(0);
        String endTime = todayTimeline.endTime.get(todayTimeline.endTime.size() - 1);

        int startMinuteOfDay = DateUtil.getStringHour(startTime) * 60 + DateUtil.getStringMinute(startTime);
        int endMinuteOfDay = DateUtil.getStringHour(endTime) * 60 + DateUtil.getStringMinute(endTime);

        // The end bound is exclusive, so at exactly the closing minute the result is 0.
        if (currentTime >= startMinuteOfDay && currentTime < endMinuteOfDay) {
            return 1; // OPEN
        }
        else {
            return 0; // CLOSED
        }
    }

    /**
     * verbose selects full sentences instead of the short two-line labels; keep, or a LINDA
     * pharmacy type, turns line breaks into spaces. Day and minute are computed as in isOpen.
     * Today's intervals are then scanned in order, and if none is current or still ahead, the next
     * open day within six days is named.
     */
    public OpeningInfo getOpeningInfo(boolean verbose, boolean keep) {

        String openingInfo = null;
        // Closed is the default color; each branch below that reports open overrides it.
        int openingInfoColor = R.color.colorOpeningTimesClosed;

        Date now = new Date();
        now.setTime(now.getTime() + Static.mainController.timeDiffToServer);

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        cal.setTime(now);

        // monday: 2, tuesday: 3, wednesday: 4, thursday: 5, friday: 6, saturday: 7, sunday: 1
        int day = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (day < 0) day = 6;
        int currentTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        OpeningTime todayTimeline = openingTimes[day];

        boolean showTomorrowTimes = false;

        boolean gotTodayInfo = false;
        if (todayTimeline.startTime.size() > 0) {
            for (int t = 0; t < todayTimeline.startTime.size(); t++) {
                String startTime = todayTimeline.startTime.get(t);
                String endTime = todayTimeline.endTime.get(t);

                int startTimeHour = DateUtil.getStringHour(startTime);
                int startTimeMinutes = DateUtil.getStringMinute(startTime);
                int startMinuteOfDay = startTimeHour * 60 + startTimeMinutes;
                int endTimeHour = DateUtil.getStringHour(endTime);
                int endTimeMinutes = DateUtil.getStringMinute(endTime);
                int endMinuteOfDay = endTimeHour * 60 + endTimeMinutes;

                // An interval that is already over is skipped when another follows. With
                // 08:00-12:00 and 14:00-18:00 at 13:00 (780), the first ends at 720, so the loop
                // moves on and reports opening at 14:00 from the second.
                if (endMinuteOfDay < currentTime && t + 1 < todayTimeline.startTime.size()) {
                    // zu der aktuellen zeit, ist eine spätere öffnungszeit vorhanden - vergleiche
                    // zum nächsten eintrag
                    continue;
                }

                if (currentTime < startMinuteOfDay) {
                    // heute schon offen, nur später
                    if (verbose) {
                        openingInfo = "Die Apotheke öffnet um " + DateUtil.getTimeString(startTimeHour, startTimeMinutes) + " Uhr.";
                    }
                    else {
                        openingInfo = "geschlossen,\nöffnet um " + DateUtil.getTimeString(startTimeHour, startTimeMinutes) + " Uhr";
                    }
                    gotTodayInfo = true;
                    openingInfoColor = R.color.colorOpeningTimesClosed;
                    break;
                }
                else if (currentTime >= endMinuteOfDay) {
                    // schon zu, aber wiederkehrende zeit heute
                    continue;
                }
                else {
                    // Now lies inside the interval. Ending at 18:00 (1080) while it is 17:45
                    // (1065) leaves 15 minutes, which is 30 or less and gives the short-open
                    // color; more than 30 gives plain "geöffnet".
                    int minutesUntilClosed = endMinuteOfDay - currentTime;
                    if (minutesUntilClosed <= 30) {
                        openingInfo = "noch " + String.valueOf(minutesUntilClosed) + " Minuten\ngeöffnet";
                        openingInfoColor = R.color.colorOpeningTimesOpenShort;
                    } else {
                        openingInfo = "geöffnet";
                        openingInfoColor = R.color.colorOpeningTimesOpen;
                    }
                    gotTodayInfo = true;
                    break;
                }
            }
        }

        // Reached when today has no intervals or the last one has ended; the closed text then
        // stays if no later day has hours.
        if (!gotTodayInfo) {
            openingInfo = verbose ? "Die Apotheke hat geschlossen." : "geschlossen";
            openingInfoColor = R.color.colorOpeningTimesClosed;
            showTomorrowTimes = true;
        }

        if (showTomorrowTimes) {
            // Checks up to six following days, wrapping with % 7, and shows only the first
            // interval's start of the day it finds. A Saturday (5) with no Sunday hours reaches
            // Monday at i = 2 and names it through DateUtil.getWeekDayName(0), while i = 1 is
            // phrased as "morgen". Today itself is never checked again.
            for (int i = 1; i < 7; i++) { // i=1: morgen
                int curDay = (day + i) % 7;

                OpeningTime t = openingTimes[curDay];
                if (t.startTime.size() > 0) {
                    // heute schon zu

                    String startTime = t.startTime.get(0);

                    int startTimeHour = DateUtil.getStringHour(startTime);
                    int startTimeMinutes = DateUtil.getStringMinute(startTime);

                    if (i == 1) {
                        if (verbose) {
                            openingInfo = "Die Apotheke hat geschlossen. Sie öffnet morgen um " + DateUtil.getTimeString(startTimeHour, startTimeMinutes) + " Uhr.";
                        }
                        else {
                            openingInfo = "geschlossen, öffnet\nmorgen um " + DateUtil.getTimeString(startTimeHour, startTimeMinutes) + " Uhr";
                        }
                        openingInfoColor = R.color.colorOpeningTimesClosed;

                        break;
                    }
                    else {
                        if (verbose) {
                            openingInfo = "Die Apotheke hat geschlossen. Sie öffnet " + DateUtil.getWeekDayName(curDay) + " um " + DateUtil.getTimeString(startTimeHour, startTimeMinutes) + " Uhr.";
                        }
                        else {
                            openingInfo = "geschlossen, öffnet\n" + DateUtil.getWeekDayName(curDay) + " um " + DateUtil.getTimeString(startTimeHour, startTimeMinutes) + " Uhr";
                        }
                        openingInfoColor = R.color.colorOpeningTimesClosed;

                        break;
                    }
                }
            }
        }

        // openingInfo is never null here, since either a today branch or the closed fallback has
        // set it.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA || keep) {
            openingInfo = openingInfo.replaceAll("\n", " ");
        }

        OpeningInfo ret = new OpeningInfo();
        ret.openingInfo = openingInfo;
        ret.openingInfoColor = openingInfoColor;

        return ret;
    }
}
