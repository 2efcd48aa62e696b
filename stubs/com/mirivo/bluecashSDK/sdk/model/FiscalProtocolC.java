/*
 * Stand-in for the fiscal module SDK's protocol constants: the variable names command 255 reads
 * and writes.
 */
package com.mirivo.bluecashSDK.sdk.model;

public class FiscalProtocolC {
    public enum cmd255Name { IDnumber, nFBon, OperName, OperPasw }
}
