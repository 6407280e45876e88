/*
 * One medication row parsed from the prescription XML: its free text and its AutIdem flag.
 */
package com.rentetor.apozept.EPrescription;

public class PrescriptionRow {
    public String freitext;
    public Boolean autIdem;
}
