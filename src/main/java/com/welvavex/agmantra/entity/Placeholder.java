/*
 * Declares an empty class with no fields, constructors or behaviour.
 */
package com.welvavex.agmantra.entity;

public class Placeholder {
}
