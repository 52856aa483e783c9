package com.galmerio.kyoprint.jpdflib;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The print job settings of a printer, in the codes of a Windows DEVMODE (paper 1 Letter, 9 A4;
 * orientation 1 portrait, 2 landscape; colour 1 mono, 2 colour; duplex 1 off, 2 and 3 the two
 * bindings) plus the job options of the device (n-up, staple, punch, job retention, netManager).
 */
public class Devmode implements Serializable {
    private static final long serialVersionUID = 1L;

    public short dmCopies = 1;
    public short nNup = 1;
    public short sStartPage = 1;
    public short sEndPage = 1;
    public short nPrintMode = 1;
    public short dmOrientation = 1;
    public short dmPaperSize = 9;
    public short dmColor = 2;
    public short nQuality = 3;
    public short dmDuplex = 1;
    public short dmCollate = 0;
    public short dmDefaultSource = 0;
    public short dmMediaType = 0;
    public short nStapleMode = 0;
    public short nPunchMode = 0;
    public int nJobRetentionMode = 0;
    // Bit 1 turns duplex on (bit 5 goes with it).
    public BitSet cDuplexFlag = new BitSet(8);
    public boolean bKMPM = false;
    public boolean bJobRetention = false;
    // netManager values: the mobile access token, the queue and this phone's name.
    public char[] szPassword = new char[0];
    public char[] szQueueName = new char[0];
    public char[] szMobileDeviceName = new char[0];
    // Password of an encrypted PDF.
    public String szUserPassword;
    public String strJobName;
}
