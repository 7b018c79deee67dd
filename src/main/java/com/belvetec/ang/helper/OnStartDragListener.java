/*
 * Declares an empty interface, so implementing classes need to define no methods.
 */
package com.belvetec.ang.helper;

public interface OnStartDragListener {


}
