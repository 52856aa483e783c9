package com.galmerio.snmpv1;

/**
 * The answer of one SNMP GET: the value of the OID as a string.
 */
public class KxSnmpResult {
    private final String mValue;

    KxSnmpResult(String value) {
        mValue = value;
    }

    // An OCTET STRING as text, numbers, OIDs and IP addresses in their usual written form.
    public String GetResultString() {
        return mValue;
    }
}
