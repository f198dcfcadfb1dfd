package com.zalnoren.mbsa.targetmanager;

/**
 *
 * @brief the TargetID class
 *
 */
public class TargetID {
    /**
      *constructor
    */
    public TargetID() {
        // The default ID has an empty type and instance 0 rather than null.
        fTargetType     = "";
        fInstanceNumber = 0;
    }
    /**
     * constructor
     * @param iTargetType the target type
     * @param iInstanceNumber the target instance number
     */
    public TargetID(String iTargetType, int iInstanceNumber) {
        // The type is stored as given, and null is kept as is.
        fTargetType     = iTargetType;
        fInstanceNumber = iInstanceNumber;
    }
    /**
     * sets the target type
     * @param iTargetType the target type
     */
    public void setTargetType(String iTargetType) {
        fTargetType = iTargetType;
    }
    /**
     * gets the target type
     * @return the target type
     */
    public String getTargetType() {
        return fTargetType;
    }
    /**
     * sets the target instance number
     * @param iInstanceNumber the target instance number
     */
    public void setInstanceNumber(int iInstanceNumber) {
        fInstanceNumber = iInstanceNumber;
    }
    /**
     * gets the target instance number
     * @return the target instance number
     */
    public int getInstanceNumber() {
        return fInstanceNumber;
    }

    public String toString() {
        // Default object text followed by [type][instance], e.g. "...[foo][3]".
        return super.toString() + "[" + fTargetType + "][" + fInstanceNumber + "]";
    }

    protected String  fTargetType;     //!< target type
    protected int     fInstanceNumber; //!< target instance number

}
