package com.belvaren.cm.service;

/**
 * State holder of CMService; CMService keeps a field of this type and calls no member of it.
 */
class CMServiceState {
}
