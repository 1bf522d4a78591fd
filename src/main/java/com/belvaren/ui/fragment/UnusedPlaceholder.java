/*
 * An empty package-private class with no members.
 */
package com.belvaren.ui.fragment;

class UnusedPlaceholder {}
