/*
 * Declares an empty public class with no members.
 */
package com.rentetor.apozept;

public class DataBindingTriggerClass {}
