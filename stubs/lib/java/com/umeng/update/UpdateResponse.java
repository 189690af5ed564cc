/**
 * Stand-in for Umeng update (com.umeng.update): the details of an update; never filled, as no
 * update is ever found.
 */
package com.umeng.update;

public class UpdateResponse {
}
