package com.belvaren.diagnostics;

/**
 * The diagnostics service MmRequests sends its requests to once CMService has called
 * MmRequests.useCmmService: the same request handling as MMService, as a service of its own.
 */
public class CMMMService extends MMService {
}
