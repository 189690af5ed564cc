/*
 * Phone subtype with no members of its own; it differs from Phone only by its type.
 */
package com.evtatra.control.model;

public class AdminPhone extends Phone {
}
