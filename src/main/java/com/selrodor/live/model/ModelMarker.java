/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.selrodor.live.model;

public class ModelMarker { }
