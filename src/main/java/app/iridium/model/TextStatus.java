/*
 * Exposes two text values and an integer code.
 */
package app.iridium.model;

public interface TextStatus {

    String getFirstText();

    String getSecondText();

    int getCode();

}
