/**
 * Stand-in for the printer's device SDK (job log), which runs on the printer and cannot be had
 * here. Only the members ScanToPrintController uses. Nothing reaches a device: handles are
 * never made, every call returns a failure code, and the licence check always refuses.
 */
package jp.co.kyoceramita.hypasw.loginf;
