package com.soldevia.rdm.security.models;

/**
 * The "errors" object of a server reply. No member of it is read; readers ignore its fields.
 */
public class TelemetryErrors {
}
