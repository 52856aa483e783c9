// Stand-in for the printer's device SDK (see package-info.java).
package jp.co.kyoceramita.hypasw.scan;

public enum KMSCN_HOST_INFORMATION { KMSCN_HOST_INFORMATION_ACCOUNT_CODE }
