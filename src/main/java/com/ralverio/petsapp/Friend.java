/*
 * Mutable holder of three public strings describing one friend, unvalidated.
 */
package com.ralverio.petsapp;

public class Friend{
    public String npId;
    public String onlineId;
    public String region;
}
