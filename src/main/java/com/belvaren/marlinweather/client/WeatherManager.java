/*
 * Empty public class with no fields or methods, so it holds no state or behaviour.
 */
package com.belvaren.marlinweather.client;

public class WeatherManager {
}
