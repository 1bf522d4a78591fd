/*
 * Empty package-private class with no fields or methods.
 */
package com.belvaren.tutorial;

class TipsStub {
}
