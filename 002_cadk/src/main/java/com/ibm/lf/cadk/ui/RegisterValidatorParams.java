/*
 * Packs the six strings sent with the UI manager's RegisterValidator call: add-on name, validator
 * name, and the connection, object path, interface and function to invoke. The StructField
 * positions 1 to 6 fix the field order on the wire, independent of declaration order.
 * UIManagerImpl fills the connection and interface with "addon.<name>", the path with
 * "/addon/<name>/crosscomm", and both the validator and function with the validator's function
 * name.
 */
package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * This class represents the container to send all the parameters needed to register an input
 * validation function to a CADK UI configuration node.
 */
@ParamList
public class RegisterValidatorParams implements Serializable {
    
    private static final long serialVersionUID = 1L;
    @StructField(position = 1)
    private String addon = ""; 
    @StructField(position = 2)
    private String validator = "";
    @StructField(position = 3)
    private String conn = "";
    @StructField(position = 4)
    private String objpath = "";
    @StructField(position = 5)
    private String interfaceStr = "";
    @StructField(position = 6)
    private String function = "";

    public RegisterValidatorParams() {
        super();
    }

    /**
     * Arguments are stored as given, so passing null replaces the "" default with null.
     */
    public RegisterValidatorParams(String addon, String validator, String conn, String objpath,
            String interfaceStr, String function) {
        this.addon = addon;
        this.validator = validator;
        this.conn = conn;
        this.objpath = objpath;
        this.interfaceStr = interfaceStr;
        this.function = function;
    }

    public String getAddon() {
        return addon;
    }

    public String getValidator() {
        return validator;
    }

    public String getConnection() {
        return conn;
    }

    public String getInterface() {
        return interfaceStr;
    }

    public String getPath() {
        return objpath;
    }

    public String getFunction() {
        return function;
    }

}
