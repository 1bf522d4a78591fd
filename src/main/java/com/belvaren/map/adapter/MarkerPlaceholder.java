/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belvaren.map.adapter;

class MarkerPlaceholder {
}
