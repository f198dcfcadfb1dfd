package com.zalnoren.mbsa.targetmanager;

import com.zalnoren.mbsa.transport.Address;

public class TargetInfo {
    /**
      * constructor
    */
    public TargetInfo() {
        // A default info holds an empty, non-null ID and address, so the getters return objects
        // until a setter stores something else.
        fTargetID = new TargetID();
        fAddress  = new Address();
    }
    /**
     * constructor; copies the given target ID and address
     * @param iTargetID the target ID to be copied
     * @param iAddress the address to be copied
     */
    public TargetInfo(TargetID iTargetID, Address iAddress) {
        // Copies field by field, so the new info shares no ID or Address object with the caller.
        // Both arguments must be non-null.
        fTargetID = new TargetID(iTargetID.getTargetType(), iTargetID.getInstanceNumber());
        fAddress = new Address(iAddress.getTransportID(), iAddress.getData());
    }
    /**
    * sets the target ID
    * @param iTargetID the target ID
    */
    public void setTargetID(TargetID iTargetID) {
        // The setters store the reference without copying, unlike the two-argument constructor.
        fTargetID = iTargetID;
    }
    /**
     * gets the target ID
     * @return the target ID
     */
    public TargetID getTargetID() {
        return fTargetID;
    }
    /**
     * sets the address
     * @param iAddress the address
     */
    public void setAddress(Address iAddress) {
        fAddress = iAddress;
    }
    /**
     * gets the address
     * @return the address
     */
    public Address getAddress() {
        return fAddress;
    }
    public String toString() {
        return super.toString() + "\n  [" + fAddress + "]\n  [" + fTargetID + "]";
    }
    protected TargetID  fTargetID;    //!< target ID
    protected Address   fAddress;     //!< transport + data information

}
