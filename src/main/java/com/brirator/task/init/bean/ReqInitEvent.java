/*
 * Fieldless bus event; posting it is the whole message.
 */
package com.brirator.task.init.bean;

public class ReqInitEvent {
}
