/*
 * Model class with no fields or methods.
 */
package org.chromium.shielddata.model;

public class InstallationResponse {
}
