/*
 * Package-private class with no members or behavior.
 */
package com.belvaren.ui.fragment;

class EmptyFragmentMarker {
}
