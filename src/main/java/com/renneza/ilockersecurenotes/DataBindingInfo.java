/*
 * Empty class holding no fields or methods.
 */
package com.renneza.ilockersecurenotes;

public class DataBindingInfo {}
