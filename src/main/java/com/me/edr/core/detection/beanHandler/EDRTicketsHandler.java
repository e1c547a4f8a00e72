/*
 * Declares an empty class with no fields or methods.
 */
package com.me.edr.core.detection.beanHandler;

public class EDRTicketsHandler {

}
