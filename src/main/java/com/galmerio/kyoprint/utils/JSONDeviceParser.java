/*
 * Turns one netManager login answer into the app's policy, device and queue objects. Each parse
 * method builds a fresh JSONObject from the same string, so they can be called in any order and
 * each reads only its own member. Failures are logged under TAG, not thrown: the policy parse
 * returns null, and each list parse returns what it had collected.
 */
package com.galmerio.kyoprint.utils;

import android.util.Log;

import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.knm.KNMQueue;
import com.galmerio.kyoprint.knm.KNMRegisteredDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the netManager server's login answer, one JSON object:
 * {"policy":{...},"registeredDevices":[{"ip":...}],"queues":[{"queueName":...,"ip":...}]}.
 * The policy's members are named after KNMPolicy's fields; a missing member keeps its default.
 */
public class JSONDeviceParser {

    private static final String TAG = "JSONDeviceParser";

    /** Returns null when the answer holds no readable policy. */
    public KNMPolicy parseKNMPolicies(String json) {
        try {
            // Throws, and so yields null, when the string is not a JSON object or "policy" is
            // missing or is not an object.
            JSONObject p = new JSONObject(json).getJSONObject("policy");
            KNMPolicy policy = new KNMPolicy();
            // The opt getters never throw on an absent member. Flags read false and forceNUPPages
            // reads 0, so only a missing "policy" object can reach the catch.
            policy.setMobileAccessToken(p.optString("mobileAccessToken", ""));
            policy.setPrintRestricted(p.optBoolean("printRestricted"));
            policy.setCreditAccounting(p.optBoolean("creditAccounting"));
            policy.setCreditMinium(p.optDouble("creditMinimum", 0));
            policy.setCreditRemaining(p.optDouble("creditRemaining", 0));
            policy.setQuotaAccounting(p.optBoolean("quotaAccounting"));
            policy.setQuotas(p.optString("quotas", ""));
            policy.setDisablePrint(p.optBoolean("disablePrint"));
            policy.setDisableScan(p.optBoolean("disableScan"));
            policy.setDisablePrintColorCopy(p.optBoolean("disablePrintColorCopy"));
            policy.setMonitorTotalPages(p.optBoolean("monitorTotalPages"));
            policy.setMonitorColor(p.optBoolean("monitorColor"));
            policy.setMonitorPrice(p.optBoolean("monitorPrice"));
            policy.setMonitorScan(p.optBoolean("monitorScan"));
            policy.setForceMono(p.optBoolean("forceMono"));
            policy.setForceDuplex(p.optBoolean("forceDuplex"));
            policy.setForceA4(p.optBoolean("forceA4"));
            policy.setForceNUP(p.optBoolean("forceNUP"));
            policy.setForceNUPPages(p.optInt("forceNUPPages"));
            return policy;
        } catch (JSONException e) {
            Log.e(TAG, "No policy in the netManager answer", e);
            return null;
        }
    }

    public ArrayList<KNMRegisteredDevice> parseKNMRegisteredDevices(String json) {
        ArrayList<KNMRegisteredDevice> devices = new ArrayList<KNMRegisteredDevice>();
        try {
            // An absent or non-array "registeredDevices" gives an empty list rather than an error.
            JSONArray list = new JSONObject(json).optJSONArray("registeredDevices");
            for (int i = 0; list != null && i < list.length(); i++) {
                // getString throws when an entry lacks "ip", which ends the loop. Devices read
                // before that entry stay in the returned list; later ones are dropped.
                devices.add(new KNMRegisteredDevice(list.getJSONObject(i).getString("ip")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad registered devices in the netManager answer", e);
        }
        return devices;
    }

    public ArrayList<KNMQueue> parseKNMQueues(String json) {
        ArrayList<KNMQueue> queues = new ArrayList<KNMQueue>();
        try {
            JSONArray list = new JSONObject(json).optJSONArray("queues");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject q = list.getJSONObject(i);
                // queueName is required, as "ip" is above; a queue without an address gets the
                // empty string.
                queues.add(new KNMQueue(q.getString("queueName"), q.optString("ip", "")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad queues in the netManager answer", e);
        }
        return queues;
    }
}
