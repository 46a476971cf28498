/*
 * Empty public class with no fields or methods.
 */
package com.belvalor.lbs;

public class BelvalorGpsOperator {

}
