/*
 * Names of the Unity object and method that receive messages, plus the fixed code and reference
 * strings sent for offer, restore and error callbacks.
 */
package com.velneria.bastionsdk.unity;

public class Definition {
    public static final String UNITY_METHOD_NAME = "OnBastionCallback";
    public static final String UNITY_GAME_OBJECT_NAME = "UnityBastionSDKPlugin";

    public static final String CODE_DEFAULT = "bastion_code_default";
    public static final String CODE_RESTORE = "bastion_code_restore";
    public static final String REFRENCE_ERROR = "BASTION_REFRENCE_ERROR";
    public static final String REFRENCE_RESTORE = "BASTION_REFRENCE_RESTORE";

}
