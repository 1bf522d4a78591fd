/*
 * Holds no state and declares only an empty public constructor.
 */
package com.belvaren.marlinweather.pressure;

class PressurePlaceholder {

    public PressurePlaceholder() {

    }
}
