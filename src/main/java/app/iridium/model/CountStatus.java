/*
 * Exposes five integer counts through separate getters.
 */
package app.iridium.model;

public interface CountStatus {

    int getFirstCount();
    int getSecondCount();
    int getThirdCount();
    int getFourthCount();
    int getFifthCount();

}
