package com.belvaren.marlinweather.wave;

/**
 * Declares no fields or methods, so it carries no state or behaviour.
 */
class WavePlaceholder {
}
