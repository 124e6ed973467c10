/*
 * Holds integer codes 1 to 5 naming group operations.
 */
package com.torletor.entity;

public class Operations {

    /**
     * Group operations:
     */
    public static final int createGroup = 1;
    public static final int removeUserFromGroup = 2;
    public static final int editGroup = 3;
    public static final int changeGroup = 4;
    public static final int groupList = 5;
}
