package com.belvaren.cm.service;

/**
 * Helper of CMService; CMService keeps a field of this type and calls no member of it.
 */
class CMServiceHelper {
}
