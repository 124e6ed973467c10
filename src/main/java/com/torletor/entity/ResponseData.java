/*
 * Pairs a User and an Event in private fields and has only a no-argument constructor.
 */
package com.torletor.entity;

public class ResponseData {
    private User user;
    private Event event;
    public ResponseData(){

    }
}
