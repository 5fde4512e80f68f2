/* Stand-in for the GATA analytics SDK's constants (see GATAAgent): the data regions. */
package com.gata.android.gatasdkbase;

public class GATAConstant {
    public enum GATACountry {
        GATA_EUROPE
    }
}
