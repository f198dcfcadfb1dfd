package com.zalnoren.mbsa.transport;

/**
 * @brief Definition of transport connection object
 *
 *
 */
public class Address {
    /**
     * Constructor
     */
    public Address() {
        // The default address uses empty strings rather than null, so the getters and toString
        // give empty text.
        fTransportID = "";
        fData = "";
    }
    /**
     * Constructor
     * @param iTransportID transport identifier
     * @param iData transport specific transport data
     */
    public Address(String iTransportID, String iData) {
        // Both values are stored as given. BrewTargetManagerImpl builds addresses with two empty
        // strings for the targets it reports.
        fTransportID = iTransportID;
        fData = iData;
    }
    /**
     * sets the transport identifier
     * @param iTransportID transport identifier
     */
    public void setTransportID(String iTransportID) {
        fTransportID = iTransportID;
    }
    /**
     * gets the transport identifier
     * @return transport identifier
     */
    public String getTransportID() {
        return fTransportID;
    }
    /**
     * sets the transport specific transport data
     * @param iData transport specific transport data
     */
    public void setData(String iData) {
        fData = iData;
    }
    /**
     * gets the transport specific transport data
     * @return transport specific transport data
     */
    public String getData() {
        return fData;
    }

    /**
     * Gets String representation of the Address
     */
    public String toString() {
        // Default object text followed by [transportID][data].
        return super.toString() + "[" + fTransportID + "][" + fData + "]";
    }

    protected String fTransportID;  //!< the transport identifier
    protected String fData;         //!< the transport specific data buffer
}
