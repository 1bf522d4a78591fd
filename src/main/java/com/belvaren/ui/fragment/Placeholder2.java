/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belvaren.ui.fragment;

class Placeholder2 {
}
