/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belvaren.ui.adapter;

class AdapterBase {
}
