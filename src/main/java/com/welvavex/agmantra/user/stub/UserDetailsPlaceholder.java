/*
 * Empty public class that declares no fields, methods or constructors.
 */
package com.welvavex.agmantra.user.stub;

public class UserDetailsPlaceholder {
}
