/*
 * Empty package-private class with no members or behavior.
 */
package com.belvaren.ui;

class PlaceholderClass {
}
