/*
 * Key names and status values shared by the JSON reply parsers.
 */
package com.torletor.net;

public class Response {

    public static final String STATUS = "status";
    public static final String MESSAGE = "message";

    public static final String STATUS_OK = "OK";
    public static final String STATUS_NOT_OK = "NOT_OK";

}
