/*
 * Empty package-private class with no fields or methods.
 */
package com.belvaren.thailand.service;

class ServicePlaceholder {
}
