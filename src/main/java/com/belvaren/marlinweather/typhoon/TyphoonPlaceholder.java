/*
 * Empty package-private class with no members, state or behaviour.
 */
package com.belvaren.marlinweather.typhoon;

class TyphoonPlaceholder {
}
